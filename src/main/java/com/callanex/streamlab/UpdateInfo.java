/*
 * Immutable record of one release: version code and name, package file name, SHA-256 hex digest
 * and size. The constructor stores its arguments unchanged, and every field is final after that.
 */
package com.callanex.streamlab;

/**
 * One release from the update manifest (latest.json). Built only by UrlUtil.parseManifest, which
 * has already checked every field.
 */
public final class UpdateInfo {
    public final int versionCode;
    public final String versionName;
    /** File name of the package, relative to the update URL. */
    public final String apk;
    /** Lower-case hex SHA-256 of the package. */
    public final String sha256;
    public final long size;

    public UpdateInfo(int versionCode, String versionName, String apk, String sha256, long size) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk;
        this.sha256 = sha256;
        this.size = size;
    }
}
