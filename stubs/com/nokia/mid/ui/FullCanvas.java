// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves.
// Only what the game calls: a Canvas that covers the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
