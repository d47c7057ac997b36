/*
 * Builds dialogs whose theme follows the app's dark or light setting, and attaches a
 * DialogShowListener to each one created, which styles it once shown. Titles are set as a custom
 * TextView, and item lists go through ChannelMenuAdapter. styleDialog recolours the window,
 * message, list selector and buttons from the current palette. dp converts density-independent
 * sizes and is the size helper the rest of the app calls.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * AlertDialog.Builder in the app's colour theme. Every dialog it creates styles itself when shown
 * (DialogShowListener); a caller that sets its own OnShowListener calls styleDialog itself.
 */
public final class DialogBuilder extends AlertDialog.Builder {
    public final Context context;

    public DialogBuilder(Context context) {
        // The theme is picked once here, so a builder keeps it even if the setting changes later.
        super(context, AppSettingsUtils.isDarkTheme(context)
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        this.context = context;
    }

    public static int dp(Context context, int value) {
        // Rounded to the nearest pixel: 8 dp at density 2.75 gives 22 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Title in the palette's text colour, larger on TV. */
    public DialogBuilder setStyledTitle(CharSequence title) {
        TextView view = new TextView(context);
        view.setText(title);
        view.setTextColor(AppSettingsUtils.getPalette(context).textColor);
        view.setTextSize(DeviceHelper.isTvLayout(context) ? 22 : 19);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(dp(context, 24), dp(context, 20), dp(context, 24), dp(context, 8));
        // The custom view takes the place of the standard title view.
        setCustomTitle(view);
        return this;
    }

    // Callers written at different times name the same title setter differently.
    public DialogBuilder setHeading(CharSequence title) { return setStyledTitle(title); }
    public DialogBuilder setTitleText(CharSequence title) { return setStyledTitle(title); }
    public DialogBuilder setDialogTitle(CharSequence title) { return setStyledTitle(title); }
    public DialogBuilder applyTitle(CharSequence title) { return setStyledTitle(title); }

    /** Item rows with the menu icons and palette (ChannelMenuAdapter). */
    public ListAdapter buildAdapter(CharSequence[] items, boolean translate, boolean hideIcons) {
        // The same items array is passed twice to the adapter.
        return new ChannelMenuAdapter(context, android.R.layout.select_dialog_item, items, translate, items, hideIcons);
    }

    public ListAdapter buildItemsAdapter(CharSequence[] items, boolean translate, boolean hideIcons) {
        return buildAdapter(items, translate, hideIcons);
    }

    public static int dpToPx(Context context, int value) {
        return dp(context, value);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // Builder.show() calls create(), so dialogs shown through the builder get this listener
        // too. A caller that replaces it loses the styling.
        dialog.setOnShowListener(new DialogShowListener(dialog));
        return dialog;
    }

    /** Runs after show(), once the buttons and list exist. */
    public static void styleDialog(AlertDialog dialog) {
        Context context = dialog.getContext();
        ThemePalette palette = AppSettingsUtils.getPalette(context);
        Window window = dialog.getWindow();
        // getWindow can be null, in which case the background is left as is.
        if (window != null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(palette.background);
            background.setCornerRadius(dp(context, 12));
            window.setBackgroundDrawable(background);
        }
        // The message view exists only when a message was set.
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextColor(palette.textColor);
            message.setTextSize(DeviceHelper.isTvLayout(context) ? 17 : 15);
        }
        // Null when the dialog has no item list.
        ListView list = dialog.getListView();
        if (list != null) list.setSelector(AppSettingsUtils.createButtonBackground(context, 0));
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            // Buttons that were never set are skipped.
            if (button == null) continue;
            button.setAllCaps(false);
            // Only the positive button takes the accent colour.
            button.setTextColor(which == DialogInterface.BUTTON_POSITIVE ? palette.accentColor : palette.textColor);
            button.setTextSize(DeviceHelper.isTvLayout(context) ? 17 : 15);
            button.setBackground(AppSettingsUtils.createButtonBackground(context, 0));
        }
    }

    public static void applyStyle(AlertDialog dialog) {
        styleDialog(dialog);
    }
}
