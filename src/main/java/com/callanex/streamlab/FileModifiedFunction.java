/*
 * Maps a File to its last-modified time in milliseconds; File.lastModified gives 0 for a missing
 * file.
 */
package com.callanex.streamlab;

import java.io.File;
import java.util.function.ToLongFunction;

public final class FileModifiedFunction implements ToLongFunction {
    public FileModifiedFunction() {
    }

    @Override
    public final long applyAsLong(Object value) {
        File file = (File)value;
        return file.lastModified();
    }
}
