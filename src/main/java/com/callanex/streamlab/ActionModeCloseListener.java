/*
 * Animation listener bound to an ActionBarContextView. Start calls the view's static a and clears
 * canceled. Cancel sets canceled. End does its work only when no cancel came after the last start:
 * it clears the view's k field and passes finalVisibility to the static b.
 */
package com.callanex.streamlab;

import androidx.appcompat.widget.ActionBarContextView;

import anim.ViewAnimationListener;

public final class ActionModeCloseListener implements ViewAnimationListener {
    public int finalVisibility;
    public Object view;
    public boolean canceled;

    public ActionModeCloseListener(ActionBarContextView view, boolean canceled, int finalVisibility) {
        this.finalVisibility = finalVisibility;
        this.view = view;
        this.canceled = canceled;
    }

    @Override
    public void onAnimationEnd() {
        // A cancel between start and end skips the end work entirely, so k and visibility stay as
        // they were.
        if (this.canceled) {
            return;
        }
        ActionBarContextView actionBarContextView = (ActionBarContextView) this.view;
        actionBarContextView.k = null;
        ActionBarContextView.b(actionBarContextView, this.finalVisibility);
    }

    @Override
    public void onAnimationCancel() {
        this.canceled = true;
    }

    @Override
    public void onAnimationStart() {
        ActionBarContextView.a((ActionBarContextView) this.view);
        this.canceled = false;
    }

    public ActionModeCloseListener() {}
}
