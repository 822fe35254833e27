/*
 * Stand-in for the Nokia UI API interface of this name, which no registry serves. Only the
 * member the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Draws width × height pixels of format 4444 (4 bits each of alpha, red, green, blue) at
     * (x, y), row r starting at pixels[offset + r × scanlength]. With transparency false the
     * alpha bits are ignored.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);
}
