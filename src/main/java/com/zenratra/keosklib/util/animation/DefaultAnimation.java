/*
 * Shows a frame-by-frame loading animation: each constructor inflates a layout that holds one
 * ImageView and adds it as a child, and startAnimation and stopAnimation drive the
 * AnimationDrawable set as that image's background.
 */
package com.zenratra.keosklib.util.animation;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenratra.keosklib.R;

public class DefaultAnimation extends AbstractLoadingAnimation {

    private ImageView mImageView;
    private RelativeLayout mContainer;

    public DefaultAnimation(Context context) {
        super(context);
        init(context);
    }

    public DefaultAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DefaultAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DefaultAnimation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @Override
    public void startAnimation() {
        // The image is set by init in every constructor, so this returns only when the inflated
        // layout has no view with that id.
        if (mImageView == null)
            return;
        // The cast needs the image background in the inflated layout to be an AnimationDrawable;
        // any other drawable throws ClassCastException here.
        AnimationDrawable loadingAnimation = (AnimationDrawable) mImageView.getBackground();
        loadingAnimation.start();
    }

    @Override
    public void stopAnimation() {
        if (mImageView == null)
            return;
        AnimationDrawable loadingAnimation = (AnimationDrawable) mImageView.getBackground();
        loadingAnimation.stop();
    }

    private void init(Context context) {
        // Inflated with no parent, so the returned root is the layout itself, which addView then
        // attaches.
        mContainer = (RelativeLayout) inflate(context, R.layout.custom_loading_dialog_anim, null);
        mImageView =(ImageView) mContainer.findViewById(R.id.custom_loading_dialog);
        addView(mContainer);
    }
}
