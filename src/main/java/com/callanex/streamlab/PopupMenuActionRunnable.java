/*
 * Runs one entry of a popup menu for MainActivity. Each kind first dismisses the popup; kind 0
 * then opens the search panel, kind 1 shows the sort picker, and any other kind shows a view-mode
 * dialog offering list or grid. The chosen mode is passed to ChoiceDialogListener with code 6.
 */
package com.callanex.streamlab;

import android.widget.PopupWindow;

// Dismisses a popup menu and runs the chosen MainActivity action.
public final class PopupMenuActionRunnable implements Runnable {
	public final int kind;
	public final MainActivity activity;
	public final PopupWindow popup;

	public PopupMenuActionRunnable(MainActivity activity, PopupWindow popup, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.popup = popup;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				final MainActivity outer = (MainActivity) activity;
				final PopupWindow popup = (PopupWindow) this.popup;
				popup.dismiss();
				outer.openPanel("search");
				break;
			case 1:
				final MainActivity outer1 = (MainActivity) activity;
				final PopupWindow popup1 = (PopupWindow) this.popup;
				popup1.dismiss();
				outer1.showSortPicker();
				break;
			default:
				final MainActivity outer2 = (MainActivity) activity;
				final PopupWindow popup2 = (PopupWindow) this.popup;
				popup2.dismiss();
				DialogBuilder builder = new DialogBuilder(outer2);
				builder.setStyledTitle(StringResources.localize(outer2,"查看方式"));
				boolean grid = outer2.prefs.getBoolean("grid",false);

				// Index 1 is grid and 0 is list, so the preselected item mirrors the stored
				// boolean grid preference.
				builder.setSingleChoiceItems(new String[]{"列表","网格"},grid?1:0, new ChoiceDialogListener(outer2,6))
						.setNegativeButton(StringResources.localize(outer2,"取消"),null).show();
				break;
		}
	}
}
