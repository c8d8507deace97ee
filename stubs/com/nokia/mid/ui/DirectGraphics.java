// A small stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the
// constants and the drawImage method that the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Mirror left-right. */
    int FLIP_HORIZONTAL = 8192;
    /** Mirror up-down. */
    int FLIP_VERTICAL = 16384;
    /** Rotations, counter-clockwise. */
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws img at (x, y) with the Graphics anchor, rotated and then flipped as manipulation
     * (a sum of the constants above) says.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
