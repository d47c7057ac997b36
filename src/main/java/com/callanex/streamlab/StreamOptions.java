/*
 * Mutable stream settings with defaults: an MPEG-TS mime type, active and enabled set, an empty
 * name, source and language, and a log buffer.
 */
package com.callanex.streamlab;

public final class StreamOptions {
    public final StringBuilder log = new StringBuilder();
    public boolean complete;
    public boolean hasAudio;
    public boolean hasVideo;
    public boolean active = true;
    public boolean enabled = true;
    public String language = "";
    public String mimeType = "video/mp2t";
    public String name = "";
    public String source = "";
}
