package com.callanex.streamlab;

public final class ResponseHandler implements Runnable {
    public final int kind;
    /**
     * The argument picks whose field is read; values other than 0 to 2 read the last case.
     */
    public ResponseHandler(int policy) { kind = policy; }
    // Each case only reads a static field of the owning activity.
    @Override public void run() { switch (kind) {
        case 0: int flags = CompanionDownloadActivity.NO_FLAGS; break;
        case 1: int resultFailed = CompanionGrantActivity.RESULT_FAILED; break;
        case 2: int none = PurchaseActivity.NONE; break;
        default: int noFlags = RemoteNetworkActivity.NO_FLAGS; break; } }
}
