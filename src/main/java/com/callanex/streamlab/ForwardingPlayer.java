package com.callanex.streamlab;

/**
 * Forwards every call to delegate. It resets the estimator at the points below and wraps each
 * sample stream in a TrackingSampleStream so the estimator sees its data.
 */
public final class ForwardingPlayer implements x0.f1_2 {
    public final x0.f1_2 delegate;
    public final BitrateEstimator gate;

    public ForwardingPlayer(x0.f1_2 delegate, BitrateEstimator gate) {
        this.delegate = delegate;
        this.gate = gate;
    }

    @Override
    public final x0.a_2 A() {
        return this.delegate.A();
    }

    @Override
    public final void C(float volume, float playbackSpeed) {
        this.delegate.C(volume, playbackSpeed);
    }

    @Override
    public final void a() {
        this.delegate.a();
    }

    @Override
    public final boolean b() {
        return this.delegate.b();
    }

    @Override
    public final void c(long position, long durationUs) {
        this.delegate.c(position, durationUs);
    }

    @Override
    public final void d() {
        // Reset before forwarding, so the estimator starts empty whatever the delegate does next.
        this.gate.reset();
        this.delegate.d();
    }

    @Override
    public final boolean e() {
        return this.delegate.e();
    }

    @Override
    public final boolean g() {
        return this.delegate.g();
    }

    @Override
    public final long h(long positionUs, long offsetUs) {
        return this.delegate.h(positionUs, offsetUs);
    }

    @Override
    public final void j(q0.q_2[] formats, l1.d1_2 sampleStream, long position, long bufferedDurationUs, l1.e0_2 mediaPeriodId) {
        BitrateEstimator estimator = this.gate;
        // Each new stream starts the estimate from zero; the wrapper is passed on in place of the
        // original.
        estimator.reset();
        TrackingSampleStream trackingSampleStream = new TrackingSampleStream(sampleStream, estimator);
        this.delegate.j(formats, trackingSampleStream, position, bufferedDurationUs, mediaPeriodId);
    }

    @Override
    public final void k(int id, Object obj) {
        this.delegate.k(id, obj);
    }

    @Override
    public final void l(x0.g1_2 configuration, q0.q_2[] formats, l1.d1_2 sampleStream, long positionUs, boolean joining, boolean mayRenderStart, long startPositionUs, long offsetUs, l1.e0_2 mediaPeriodId) {
        BitrateEstimator bitrateEstimator = this.gate;
        // Same as j: reset, then wrap.
        bitrateEstimator.reset();
        TrackingSampleStream trackingSampleStream = new TrackingSampleStream(sampleStream, bitrateEstimator);
        this.delegate.l(configuration, formats, trackingSampleStream, positionUs, joining, mayRenderStart, startPositionUs, offsetUs, mediaPeriodId);
    }

    @Override
    public final l1.d1_2 m() {
        // Unwraps so callers get back the stream they passed in, not the wrapper.
        l1.d1_2 sampleStream = this.delegate.m();
        return sampleStream instanceof TrackingSampleStream ? ((TrackingSampleStream) sampleStream).upstream : sampleStream;
    }

    @Override
    public final int n() {
        return this.delegate.n();
    }

    @Override
    public final void o() {
        this.delegate.o();
    }

    @Override
    public final void p() {
        this.delegate.p();
    }

    @Override
    public final void q() {
        this.delegate.q();
    }

    @Override
    public final long r() {
        return this.delegate.r();
    }

    @Override
    public final void reset() {
        this.delegate.reset();
    }

    @Override
    public final void start() {
        this.delegate.start();
    }

    @Override
    public final void stop() {
        this.delegate.stop();
    }

    @Override
    public final void t(q0.t0_2 parameters) {
        this.delegate.t(parameters);
    }

    @Override
    public final boolean u() {
        return this.delegate.u();
    }

    @Override
    public final void v(long positionUs, boolean joining) {
        // Reset before forwarding, as in d().
        this.gate.reset();
        this.delegate.v(positionUs, joining);
    }

    @Override
    public final boolean w(long positionUs) {
        return this.delegate.w(positionUs);
    }

    @Override
    public final x0.m0_2 x() {
        return this.delegate.x();
    }

    @Override
    public final int y() {
        return this.delegate.y();
    }

    @Override
    public final void z(int index, y0.k_2 sessionInfo, t0.a0_2 clock) {
        this.delegate.z(index, sessionInfo, clock);
    }
}
