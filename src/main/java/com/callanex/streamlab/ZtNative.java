/*
 * Owns a native node handle and runs every public call under this object's monitor; once the
 * handle is 0, calls return -1 or 0 or do nothing. Each call that takes a time passes current
 * wall-clock milliseconds. Native code calls back the private methods, which forward to the
 * listener.
 */
package com.callanex.streamlab;

final class ZtNative implements AutoCloseable {
    private final PlayerEventSink listener; private long handle;
    static { System.loadLibrary("streamlab_zt"); }
    public ZtNative(String basePath, PlayerEventSink listener) {
        this.listener = listener;
        // create returning 0 means failure, and 0 also serves as the closed marker.
        handle = create(basePath, System.currentTimeMillis());
        if (handle == 0) throw new IllegalStateException("ZeroTier initialization failed");
    }
    public synchronized int background() { return handle == 0 ? -1 : tick(handle, System.currentTimeMillis()); }
    public synchronized int joinNetwork(long network) { return handle == 0 ? -1 : join(handle, network); }
    public synchronized void multicast(long network, long group, long adi) { if (handle != 0) subscribe(handle, network, group, adi); }
    public synchronized int send(long network, long sourceMac, long destMac, int type, byte[] data) {
        return handle == 0 ? -1 : frame(handle, System.currentTimeMillis(), network, sourceMac, destMac, type, data);
    }
    public synchronized int receive(byte[] source, int sourcePort, byte[] data) {
        return handle == 0 ? -1 : wire(handle, System.currentTimeMillis(), source, sourcePort, data);
    }
    public synchronized long nodeId() { return handle == 0 ? 0 : address(handle); }
    /**
     * Zeroing the handle makes later calls and a repeated close no-ops.
     */
    @Override public synchronized void close() { if (handle != 0) { destroy(handle); handle = 0; } }

    // Callbacks invoked from native code
    private void onConfig(String json) { listener.onConfig(json); }
    private void onEvent(int event) { listener.onEvent(event); }
    private void onFrame(long address, long network, int type, byte[] data) { listener.onFrame(address, network, type, data); }
    /**
     * Returns the listener's result to native code unchanged.
     */
    private int sendWire(byte[] destination, int port, byte[] data, int type) { return listener.sendWire(destination, port, data, type); }
    private native long create(String basePath, long now);
    private native int tick(long native_ctx, long now);
    private native void destroy(long native_ctx);
    private native int join(long native_ctx, long network);
    private native void subscribe(long native_ctx, long network, long group, long adi);
    private native int frame(long native_ctx, long now, long network, long source, long dest, int type, byte[] data);
    private native int wire(long native_ctx, long now, byte[] source, int sourcePort, byte[] data);
    private native long address(long native_ctx);
}
