/*
 * Stand-in for the Nokia UI API class of this name, which no registry serves: a MIDP 2.0 Canvas
 * that covers the whole screen, with no soft key labels.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
