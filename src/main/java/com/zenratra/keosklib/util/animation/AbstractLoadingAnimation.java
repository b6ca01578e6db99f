/*
 * A RelativeLayout base for loading indicators; the four standard view constructors pass through
 * to the superclass, and each subclass supplies start and stop.
 */
package com.zenratra.keosklib.util.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A loading indicator view that can be started and stopped.
 */
public abstract class AbstractLoadingAnimation extends RelativeLayout {

    public AbstractLoadingAnimation(Context context) {
        super(context);
    }

    public AbstractLoadingAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractLoadingAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AbstractLoadingAnimation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Util.startLoadingAnimation calls this after the dialog holding the view is shown.
     */
    public abstract void startAnimation();

    public abstract void stopAnimation();
}
