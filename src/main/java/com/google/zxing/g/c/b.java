package com.google.zxing.g.c;

/**
 * The matrix that d scores: cells indexed [y][x], 1 dark and 0 light.
 */
public final class b {
    private final byte[][] bytes;
    private final int width;
    private final int height;

    public b(int width, int height) {
        this.bytes = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public int a() {
        return height;
    }

    public int b() {
        return width;
    }

    public byte[][] c() {
        return bytes;
    }
}
