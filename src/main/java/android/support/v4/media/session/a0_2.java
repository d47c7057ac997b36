package android.support.v4.media.session;

import com.callanex.streamlab.BitrateEstimator;

/**
 * Bitrate statistics of one player (MainActivity.bitrateStats): g and h estimate the compressed
 * video and audio bitrate from the samples the wrapped renderers read (ConnectProgressTask), i_3
 * the network rate from the bytes the data sources transfer (TransferMeterListener).
 */
public final class a0_2 {
    public final Object g = new BitrateEstimator(1);
    public final Object h = new BitrateEstimator(1);
    public final Object i_3 = new BitrateEstimator(0);
}
