/*
 * ScrollView that passes each scroll position change to an optional ScrollViewListener after its
 * own handling, so other code can react to scrolling.
 */
package com.jaldedor.rcomobile.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll position change to its ScrollViewListener, if one is set.
 */
public class ScrollViewExt extends ScrollView {

    private ScrollViewListener scrollViewListener = null;


    /**
     * The only constructor takes attributes, as inflation from a layout needs.
     */
    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Only one listener is kept: a second call replaces the first, and null stops the reports.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
