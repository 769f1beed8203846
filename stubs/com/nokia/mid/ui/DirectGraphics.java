// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves.
// Only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Manipulation flag of drawImage: mirror the image left to right. */
    int FLIP_HORIZONTAL = 0x2000;

    /** Draws img like Graphics.drawImage, mirrored when manipulation holds FLIP_HORIZONTAL. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Sets the colour with its alpha in the top byte. */
    void setARGBColor(int argb);
}
