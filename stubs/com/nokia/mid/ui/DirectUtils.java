/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no
 * registry serves: only the calls the game makes, drawn through MIDP.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    /**
     * Returns a new mutable image of the given size filled with the colour.
     * MicroEmulator 2.0.4's mutable images have no alpha channel, so the
     * alpha byte of argb is dropped.
     */
    public static Image createImage(int width, int height, int argb)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        
        return image;
    }
    
    /**
     * Returns a DirectGraphics that draws through the given Graphics.
     */
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
