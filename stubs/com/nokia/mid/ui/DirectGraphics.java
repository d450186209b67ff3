/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no
 * registry serves: only the calls the game makes, drawn through MIDP.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
    private final Graphics graphics;
    
    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }
    
    /**
     * Draws the image at the anchor point. The game passes manipulation 0
     * (no flip or rotation) only, so it is not applied.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        this.graphics.drawImage(img, x, y, anchor);
    }
}
