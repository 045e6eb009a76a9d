/*
 * Holds the screen size as shared static values: 240 wide and 320 tall.
 */
package Main;

public final class Screen {
    static int width = 240;
    static int height = 320;
}
