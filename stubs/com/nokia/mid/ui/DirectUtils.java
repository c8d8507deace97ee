// A small stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP 2.0
// Graphics as a DirectGraphics that draws through Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /**
     * The Sprite transform for a Nokia manipulation: a counter-clockwise rotation, then the flips,
     * the order in which the game's two sprite drawing paths agree. A vertical flip is a
     * horizontal one turned by 180 degrees. MIDP mirrors first and then turns clockwise, so a
     * mirrored turn keeps its angle and a plain one is reversed.
     */
    static int transform(int manipulation) {
        boolean mirror = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        int ccw = manipulation & ~(DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            ccw += 180;
        }
        int cw = (mirror ? ccw : 360 - ccw % 360) % 360;
        switch (cw) {
            case 90: return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            case 180: return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270: return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            default: return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
