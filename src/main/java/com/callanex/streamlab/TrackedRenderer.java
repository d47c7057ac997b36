/*
 * Decorator around a media3 Renderer that feeds a BitrateEstimator. Every call is forwarded
 * unchanged except five: enable and replaceStream reset the estimator and hand the delegate a
 * TrackingSampleStream around the player's stream, disable and resetPosition reset it before
 * forwarding, and getStream unwraps the wrapper again. The delegate therefore reads all samples
 * through the wrapper, while the player above keeps seeing only its own stream.
 */
package com.callanex.streamlab;

import androidx.media3.common.Format;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.MediaClock;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.RendererConfiguration;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;

import java.io.IOException;

/**
 * Forwards every call to delegate. It resets the estimator at the points below and wraps each
 * sample stream in a TrackingSampleStream so the estimator sees its data.
 */
public final class TrackedRenderer implements Renderer {
    public final Renderer delegate;
    /**
     * Passed by reference to every wrapper this renderer creates, so a reset here clears the
     * estimate those wrappers feed.
     */
    public final BitrateEstimator gate;

    public TrackedRenderer(Renderer delegate, BitrateEstimator gate) {
        this.delegate = delegate;
        this.gate = gate;
    }

    @Override
    public final String getName() {
        return this.delegate.getName();
    }

    @Override
    public final RendererCapabilities getCapabilities() {
        // Capabilities are the delegate's, so track selection treats the wrapper exactly like the
        // wrapped renderer.
        return this.delegate.getCapabilities();
    }

    @Override
    public final void setPlaybackSpeed(float currentPlaybackSpeed, float targetPlaybackSpeed) throws ExoPlaybackException {
        this.delegate.setPlaybackSpeed(currentPlaybackSpeed, targetPlaybackSpeed);
    }

    @Override
    public final void release() {
        this.delegate.release();
    }

    @Override
    public final boolean isReady() {
        return this.delegate.isReady();
    }

    @Override
    public final void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        // Plain forward. The delegate pulls its samples through the wrapped stream during render,
        // which is where the estimator sees data.
        this.delegate.render(positionUs, elapsedRealtimeUs);
    }

    @Override
    public final void disable() {
        // Reset before forwarding, so the estimator starts empty whatever the delegate does next.
        this.gate.reset();
        this.delegate.disable();
    }

    @Override
    public final boolean isEnded() {
        return this.delegate.isEnded();
    }

    @Override
    public final boolean hasReadStreamToEnd() {
        return this.delegate.hasReadStreamToEnd();
    }

    @Override
    public final long getDurationToProgressUs(long positionUs, long offsetUs) {
        return this.delegate.getDurationToProgressUs(positionUs, offsetUs);
    }

    @Override
    public final void replaceStream(Format[] formats, SampleStream sampleStream, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        BitrateEstimator estimator = this.gate;
        // Each new stream starts the estimate from zero; the wrapper is passed on in place of the
        // original.
        estimator.reset();
        TrackingSampleStream trackingSampleStream = new TrackingSampleStream(sampleStream, estimator);
        // The formats, offsets and mediaPeriodId pass through untouched; only the stream argument
        // is replaced.
        this.delegate.replaceStream(formats, trackingSampleStream, startPositionUs, offsetUs, mediaPeriodId);
    }

    @Override
    public final void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        this.delegate.handleMessage(messageType, message);
    }

    @Override
    public final void enable(RendererConfiguration configuration, Format[] formats, SampleStream sampleStream, long positionUs, boolean joining, boolean mayRenderStart, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        BitrateEstimator bitrateEstimator = this.gate;
        // Same as replaceStream: reset, then wrap.
        bitrateEstimator.reset();
        TrackingSampleStream trackingSampleStream = new TrackingSampleStream(sampleStream, bitrateEstimator);
        // After this call the delegate holds the wrapper, so getStream must unwrap it.
        this.delegate.enable(configuration, formats, trackingSampleStream, positionUs, joining, mayRenderStart, startPositionUs, offsetUs, mediaPeriodId);
    }

    @Override
    public final SampleStream getStream() {
        // Unwraps so callers get back the stream they passed in, not the wrapper.
        SampleStream sampleStream = this.delegate.getStream();
        // A caller that compares the returned stream by identity with the one it passed to enable
        // or replaceStream gets a match, which the wrapper object itself would not give.
        return sampleStream instanceof TrackingSampleStream ? ((TrackingSampleStream) sampleStream).upstream : sampleStream;
    }

    @Override
    public final int getState() {
        return this.delegate.getState();
    }

    @Override
    public final void setCurrentStreamFinal() {
        this.delegate.setCurrentStreamFinal();
    }

    @Override
    public final void enableMayRenderStartOfStream() {
        this.delegate.enableMayRenderStartOfStream();
    }

    @Override
    public final void maybeThrowStreamError() throws IOException {
        this.delegate.maybeThrowStreamError();
    }

    @Override
    public final long getReadingPositionUs() {
        return this.delegate.getReadingPositionUs();
    }

    @Override
    public final void reset() {
        // Forwarded without resetting the estimator. Under the Renderer contract, reset follows
        // disable, which already reset it.
        this.delegate.reset();
    }

    @Override
    public final void start() throws ExoPlaybackException {
        this.delegate.start();
    }

    @Override
    public final void stop() {
        // Stopping keeps the estimate; only disable, resetPosition and new streams clear it.
        this.delegate.stop();
    }

    @Override
    public final void setTimeline(Timeline timeline) {
        this.delegate.setTimeline(timeline);
    }

    @Override
    public final boolean isCurrentStreamFinal() {
        return this.delegate.isCurrentStreamFinal();
    }

    @Override
    public final void resetPosition(long positionUs, boolean joining) throws ExoPlaybackException {
        // Reset before forwarding, as in disable().
        this.gate.reset();
        // Seeks arrive here, so a new position always starts an empty estimate.
        this.delegate.resetPosition(positionUs, joining);
    }

    @Override
    public final boolean supportsResetPositionWithoutKeyFrameReset(long positionUs) {
        return this.delegate.supportsResetPositionWithoutKeyFrameReset(positionUs);
    }

    @Override
    public final MediaClock getMediaClock() {
        return this.delegate.getMediaClock();
    }

    @Override
    public final int getTrackType() {
        // Code that branches on track type sees the delegate's kind.
        return this.delegate.getTrackType();
    }

    @Override
    public final void init(int index, PlayerId playerId, Clock clock) {
        // Index, player id and clock go to the delegate only; the estimator is not told about
        // them.
        this.delegate.init(index, playerId, clock);
    }
}
