/*
 * Toggleable whose enabled state compares CastSessionManager.activeSession with the target
 * controller. Mode 0 is enabled only while some other session, or none, is active. Any other mode
 * is also enabled when the target is active but released.
 */
package com.callanex.streamlab;

public final class ActiveStateCheck implements Toggleable {
    public final int mode;
    public final CastSessionController target;

    public ActiveStateCheck(CastSessionController castSessionController, int mode) {
        this.mode = mode;
        this.target = castSessionController;
    }

    @Override
    public final boolean isEnabled() {
        switch (this.mode) {
            case 0:
                return CastSessionManager.activeSession != this.target;
            default:
                CastSessionController castSessionController = this.target;
                return CastSessionManager.activeSession != castSessionController || castSessionController.released;
        }
    }
}
