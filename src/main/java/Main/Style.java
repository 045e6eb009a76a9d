/*
 * Holds shared static layout settings: the default system font and integer values for padding,
 * button position, gaps, line height and text, menu and icon offsets.
 */
package Main;

import javax.microedition.lcdui.Font;

public final class Style {
    static Font font = Font.getFont(0, 0, 0);
    static int padding = 8;
    static int buttonX = 140;
    static int buttonY = 185;
    static int gap = 3;
    static int textY = 19;
    static int lineHeight = 15;
    static int offsetY = -20;
    static int menuOffset = 24;
    static int iconY = 17;
    static int iconGap = 10;
}
