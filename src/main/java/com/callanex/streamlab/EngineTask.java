/*
 * Wraps one of ZtEngine's three static loops in a Runnable that can be handed to a thread or
 * executor: kind 0 the receive loop, kind 1 the write loop and any other kind the pump.
 */
package com.callanex.streamlab;

/** Runs one of ZtEngine's background tasks. */
public final class EngineTask implements Runnable {
    public final int kind;
    public final ZtEngine engine;

    public EngineTask(ZtEngine engine, int kind) {
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ZtEngine.runReceiveLoop(engine);
                return;
            case 1:
                ZtEngine.runWriteLoop(engine);
                return;
            default:
                ZtEngine.runPump(engine);
        }
    }
}
