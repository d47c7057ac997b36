package com.callanex.streamlab;

/**
 * One class serves three callback interfaces. Each method casts owner to a different type, so only
 * the method that matches the owner passed in may be called.
 */
public final class ChangeCallback implements BooleanCheck, Toggleable, t0.k_2 {
    public final int mode;
    public final Object owner;
    public final int value;

    public ChangeCallback(Object owner, int value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void a(Object target) {
        switch (this.mode) {
            case 2:
                x0.z0_2 owner = (x0.z0_2) this.owner;
                q0.m0_2 listener = (q0.m0_2) target;
                q0.t0_2 state = owner.a;
                listener.e(this.value);
                return;
            default:
                q0.z_2 timelineSource = (q0.z_2) this.owner;
                int value = this.value;
                ((q0.m0_2) target).o(timelineSource, value);
                return;
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports true once the stored value no longer equals the activity's sessionGeneration,
        // meaning the work it guards belongs to an older session.
        if (this.value != ((JellyfinWebActivity) this.owner).sessionGeneration) {
            return true;
        }
        return false;
    }

    @Override
    public boolean get() {
        EpgManager manager = (EpgManager) this.owner;
        int value = this.value;
        // Returns false only while the manager is open and still on the same generation. Closing
        // the manager or any generation change makes it true.
        if (!manager.closed && value == manager.generation) {
            return false;
        }
        return true;
    }
}
