/*
 * Immutable bounds for IBrowserDialog.setBounds and getBounds: left and top place the view, and
 * width and height size it.
 */
package com.melravo.unity.browser.models;

/**
 * The WebView's bounds in pixels; a width or height of -1 is MATCH_PARENT.
 */
public class Rectangle {
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    /**
     * Values are stored without checks, so negative values other than -1 are kept as given.
     */
    public Rectangle(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
