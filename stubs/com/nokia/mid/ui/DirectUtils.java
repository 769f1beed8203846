// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves.
// Only the member the game calls; the DirectGraphics it gives draws through the MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if ((manipulation & FLIP_HORIZONTAL) == 0) {
                    g.drawImage(img, x, y, anchor);
                } else {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                }
            }

            public void setARGBColor(int argb) {
                g.setColor(argb & 0xFFFFFF);
                // The emulator's screen graphics draw through AWT, which takes the alpha too.
                if (g instanceof J2SEDisplayGraphics) {
                    ((J2SEDisplayGraphics) g).getGraphics().setColor(new java.awt.Color(argb, true));
                }
            }
        };
    }
}
