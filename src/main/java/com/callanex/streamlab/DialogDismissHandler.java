/*
 * Reacts to a dialog dismissal in one of three ways, chosen by kind. Kind 0 clears an
 * ActionOverlay's dialog field, kind 1 removes a pending DispatchTask from MainActivity's main
 * handler, and other kinds cancel a JsResult once, using a shared one-element boolean array as the
 * flag.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;

// Dismiss listener whose behaviour is selected by {@code kind}.
public final class DialogDismissHandler implements DialogInterface.OnDismissListener {
	public final int kind;
	public final Object owner;
	public final Object subject;

	public DialogDismissHandler(Object owner, int kind, Object subject) {
		this.kind = kind;
		this.owner = owner;
		this.subject = subject;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		switch (kind) {
			case 0: {
				ActionOverlay owner = (ActionOverlay) this.owner;
				AlertDialog subject = (AlertDialog) this.subject;
				// The identity check keeps a newer dialog, stored after this one, from being
				// cleared.
				if (owner.dialog == subject) owner.dialog = null;
				break;
			}
			case 1: {
				MainActivity owner = (MainActivity) this.owner;
				DispatchTask subject = (DispatchTask) this.subject;
				owner.mainHandler.removeCallbacks(subject);
				break;
			}
			default: {
				// Cancel the pending JavaScript dialog result only once.
				boolean[] handled = (boolean[]) owner;
				JsResult subject = (JsResult) this.subject;
				if (!handled[0]) {
					handled[0] = true;
					subject.cancel();
				}
				break;
			}
		}
	}
}
