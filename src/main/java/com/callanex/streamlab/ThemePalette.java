/*
 * Immutable set of colour ints built from seven constructor arguments. Every public field is one
 * of those seven values under some alias, so reading any alias in a group always yields the same
 * colour.
 */
package com.callanex.streamlab;

/**
 * The seven colours of one colour theme (UrlUtil.themeScheme). Screens written at different times
 * read the same colour under different names, so every name below is a final copy of one of the
 * seven.
 */
public final class ThemePalette {
    /** Window and panel background. */
    public final int background, backgroundColor;
    /** Rows, buttons and cards on the background. */
    public final int surface, surfaceColor, buttonBackground, backgroundStyle;
    public final int text, textColor, textPrimary, primaryText, primaryTextColor, buttonTextColor, valueColor;
    /**
     * Secondary text, hints and labels all share one colour.
     */
    public final int secondaryText, textSecondary, secondaryTextColor, secondaryColor, hintColor, labelColor;
    public final int accent, accentColor, activeText;
    /** Accent blended into the background: the programme on air, progress tracks. */
    public final int activeBackground, trackColor;
    public final int divider, dividerColor;

    public ThemePalette(int background, int surface, int text, int secondaryText, int accent, int activeBackground, int divider) {
        // Chained assignment runs right to left, so the alias and the named field both get the
        // argument value. Argument order must match the seven groups, background first and divider
        // last.
        this.background = backgroundColor = background;
        this.surface = surfaceColor = buttonBackground = backgroundStyle = surface;
        this.text = textColor = textPrimary = primaryText = primaryTextColor = buttonTextColor = valueColor = text;
        this.secondaryText = textSecondary = secondaryTextColor = secondaryColor = hintColor = labelColor = secondaryText;
        this.accent = accentColor = activeText = accent;
        this.activeBackground = trackColor = activeBackground;
        this.divider = dividerColor = divider;
    }
}
