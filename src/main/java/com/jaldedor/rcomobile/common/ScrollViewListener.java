package com.jaldedor.rcomobile.common;

/**
 * Receives every scroll position change of a ScrollViewExt.
 */
public interface ScrollViewListener {

    void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy);
}
