package com.zenratra.keosklib.viewer.scrollview.content;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The container a ZoomScrollView moves and scales; it holds the content view.
 */
public class ZoomContentLinearLayout extends LinearLayout {

    /**
     * Adds no behaviour to LinearLayout; both constructors only hand their arguments on.
     */
    public ZoomContentLinearLayout(Context context) {
        super(context);
    }

    public ZoomContentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
