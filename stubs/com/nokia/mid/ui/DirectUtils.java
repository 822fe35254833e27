/*
 * Stand-in for the Nokia UI API class of this name, which no registry serves. Only the member
 * the game calls; drawPixels blends format 4444 pixels through an RGB image, since the host's
 * drawRGB ignores alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int alpha = transparency ? p >> 12 & 0xf : 0xf;
                        // Each 4-bit channel n becomes the 8-bit n × 17 (0xF gives 0xFF).
                        argb[row * width + col] = (alpha * 17) << 24 | (p >> 8 & 0xf) * 17 << 16
                                | (p >> 4 & 0xf) * 17 << 8 | (p & 0xf) * 17;
                    }
                }
                g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
