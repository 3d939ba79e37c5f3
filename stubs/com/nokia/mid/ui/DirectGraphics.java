/*
 * Stand-in for the Nokia UI API type of this name, which no registry serves. Only drawPixels on
 * 4444 ARGB shorts is given: the pixels are turned into ARGB ints, flipped and turned as asked,
 * and drawn as an RGB image, which blends the alpha and keeps to the clip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Flips come first, then the turn, counter-clockwise in quarter turns. Only the 4444 format is
     * drawn.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12 & 15) * 17 : 255;
                argb[row * width + col] = a << 24 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
            }
        }
        int[] flipped = new int[argb.length];
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                flipped[row * width + col] = argb[(flipY ? height - 1 - row : row) * width + (flipX ? width - 1 - col : col)];
            }
        }
        argb = flipped;
        for (int turns = (manipulation & 0x1FFF) / ROTATE_90; turns > 0; turns--) {
            int[] turned = new int[argb.length];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    turned[(width - 1 - col) * height + row] = argb[row * width + col];
                }
            }
            argb = turned;
            int w = width;
            width = height;
            height = w;
        }
        graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
