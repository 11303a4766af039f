package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawPixels for
 * 16-bit pixels in the 444 and 4444 formats with the two flips, drawn through MIDP 2.0's
 * Graphics.drawRGB, so the clip and translation of the Graphics apply.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;

    public static final int FLIP_VERTICAL = 0x4000;

    public static final int TYPE_USHORT_444_RGB = 444;

    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the width x height block whose top-left source pixel is pixels[offset], rows
     * scanlength apart, at (x, y). In 444 each nibble n becomes n * 0x11 and the pixel is opaque;
     * in 4444 the top nibble is the alpha when transparency is set.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        // Rotation bits throw here, unlike the Nokia API, whose drawPixels also accepts its ROTATE
        // values.
        if (format != TYPE_USHORT_444_RGB && format != TYPE_USHORT_4444_ARGB
                || (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) != 0) {
            throw new IllegalArgumentException();
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean alpha = format == TYPE_USHORT_4444_ARGB && transparency;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int toRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
            for (int col = 0; col < width; col++) {
                int toCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int p = pixels[offset + row * scanlength + col];
                int a = alpha ? (p >> 12 & 0xf) * 0x11 : 0xff;
                argb[toRow * width + toCol] = a << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
            }
        }
        g.drawRGB(argb, 0, width, x, y, width, height, alpha);
    }
}
