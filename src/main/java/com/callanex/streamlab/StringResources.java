/*
 * Looks up each literal UI string in UiStrings.labelMap and loads the mapped resource through the
 * given context. translate and styledTitle are thin wrappers over localize.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * UI text is written in Chinese in the code; UiStrings maps each text to its string resource, so
 * the context's language (AppSettingsUtils.createLocalizedContext) picks the translation. Text
 * with no entry is shown as written.
 */
public abstract class StringResources {
    public static String localize(Context context, String text) {
        // Keys are the exact source texts, so any change in spacing or punctuation misses the map
        // and shows the text unchanged.
        Integer id = UiStrings.labelMap.get(text);
        return id == null ? text : context.getString(id);
    }

    public static String translate(Context context, String text) {
        return localize(context, text);
    }

    /** Localized dialog title in bold. */
    public static CharSequence styledTitle(Context context, String text) {
        SpannableString title = new SpannableString(localize(context, text));
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }
}
