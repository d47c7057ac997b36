/*
 * Holds shuffle and repeat toggles, with repeatMode starting at 1.
 */
package com.callanex.streamlab;

public final class PlaybackFlags {
    public boolean shuffleEnabled;
    public boolean repeatEnabled;
    public int repeatMode = 1;
}
