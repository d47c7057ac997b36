/*
 * Filters file names by mode: mode 0 defers to ZtEngine.isNodeIdentityName with the directory and
 * name, and any other mode accepts names ending in ".img".
 */
package com.callanex.streamlab;

import java.io.File;
import java.io.FilenameFilter;

public final class ImageFileFilter implements FilenameFilter {
    public final int mode;

    public ImageFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean accept(File directory, String filename) {
        switch (mode) {
            case 0:
                return ZtEngine.isNodeIdentityName(directory, filename);
            default:
                return filename.endsWith(".img");
        }
    }
}
