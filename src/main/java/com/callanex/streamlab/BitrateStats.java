/*
 * Holds three estimators for one player, created with this object. Video and audio pass 1 to
 * BitrateEstimator, and network passes 0.
 */
package com.callanex.streamlab;

/**
 * Bitrate statistics of one player (MainActivity.bitrateStats): video and audio estimate the compressed
 * video and audio bitrate from the samples the wrapped renderers read (ConnectProgressTask), network
 * the network rate from the bytes the data sources transfer (TransferMeterListener).
 */
public final class BitrateStats {
    public final BitrateEstimator video = new BitrateEstimator(1);
    public final BitrateEstimator audio = new BitrateEstimator(1);
    public final BitrateEstimator network = new BitrateEstimator(0);
}
