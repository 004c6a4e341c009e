/*
 * Holds the colours and fonts as static finals that are created once when the class is
 * initialised. Callers read the fields directly.
 */
package io.miviVia.hyperSpace.gui.swingExtensions;

import java.awt.Color;
import java.awt.Font;

/**
 * The colours and fonts that the HyperSpace GUI and its Lottie player share.
 */
public final class Constants {
    public static final Color WHITE_STAR_BLUE = new Color(0x46, 0x6f, 0xf4);
    public static final Color WHITE_STAR_DARK_GRAY = new Color(0x3c, 0x3f, 0x41);
    public static final Color WHITE_STAR_GREEN = new Color(0x2e, 0xb8, 0x5c);
    public static final Color WHITE_STAR_OFF_GREEN = new Color(0x8f, 0xc9, 0x9f);
    public static final Color WHITE_STAR_ICON_GRAY = new Color(0x8a, 0x8d, 0x91);
    public static final Color WHITE_STAR_LIGHT_GRAY = new Color(0xe6, 0xe8, 0xeb);
    public static final Color WHITE_STAR_ORANGE = new Color(0xf2, 0x8c, 0x28);
    public static final Color WHITE_STAR_LIGHT_ORANGE = new Color(0xfb, 0xd3, 0xa6);
    public static final Color WHITE_STAR_RED = new Color(0xe0, 0x3e, 0x3e);
    public static final Color DIVIDER_COLOR = new Color(0xd0, 0xd3, 0xd8);
    public static final Color BADGE_FOREGROUND = Color.WHITE;
    /**
     * This field refers to the same Color object as WHITE_STAR_RED, so badges always use the same
     * red as other red accents.
     */
    public static final Color BADGE_BACKGROUND = WHITE_STAR_RED;

    public static final Font headerFont = new Font(Font.SANS_SERIF, Font.BOLD, 18);
    public static final Font subHeaderFont = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
    /**
     * deriveFont keeps the sans-serif family and 14-point size of subHeaderFont and changes only
     * the style. This line must stay below subHeaderFont, because static fields initialise in
     * textual order.
     */
    public static final Font subHeaderBoldFont = subHeaderFont.deriveFont(Font.BOLD);
    public static final Font listFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

    /**
     * The private constructor means the class can't be instantiated.
     */
    private Constants() {
    }
}
