/*
 * Slides four bar views, found among its children by id, outward so the gap between them frames a
 * region of the given original size on the screen. startAnimation picks the tighter of the width
 * and height fits and computes each bar's end offset. Each slide starts where the previous call
 * left that bar, as kept in the mLast fields. getTranslateAnimation builds each 500 ms slide.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.Util;

public class ZoomToolAnimatedLayout extends FrameLayout {

    private static final int ANIMATION_DURATION = 500;

    /**
     * End offsets from the previous call, used as the next start so the bars move on from where
     * they rest; all begin at 0.
     */
    float mLastLeft = 0.0f;
    float mLastTop = 0.0f;
    float mLastRight = 0.0f;
    float mLastBottom = 0.0f;

    public ZoomToolAnimatedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation(float oriWidth, float oriHeight, float top, float left, int bottom) {
        LinearLayout leftLayout = (LinearLayout) findViewById(R.id.zoomtool_animation_layout_left);
        LinearLayout rightLayout = (LinearLayout) findViewById(R.id.zoomtool_animation_layout_right);
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.zoomtool_animation_layout_top);
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.zoomtool_animation_layout_bottom);

        int heightScreen = Util.getScreenHeight(getContext(), true) - bottom;

        float end_left, end_top, end_right, end_bottom;
        // Horizontal scale, screen width over original width, e.g. 1080 / 540 = 2; it is compared
        // with the vertical one, e.g. (1920 - 120) / 600 = 3, and the smaller picks the branch.
        float widthScreen = Util.getScreenWidth(getContext(), true) / oriWidth;
        // Width is tighter: the side bars slide a full screen width off, and top and bottom stop
        // around the centred height, e.g. (1800 + 600) / 2 - 50 = 1150 for top = 50.
        if (widthScreen < heightScreen / oriHeight) {
            end_left = Util.getScreenWidth(getContext(), true);
            end_right = Util.getScreenWidth(getContext(), true);
            end_top = (heightScreen + oriHeight) / 2 - top;
            end_bottom = (heightScreen + oriHeight) / 2 + top;
        } else {
            // Height is tighter: the side bars stop around the centred width, e.g. (1080 + 400) /
            // 2 - 20 = 720 for left = 20, while top and bottom slide the full usable height.
            end_left = (Util.getScreenWidth(getContext(), true) + oriWidth) / 2 - left;
            end_right = (Util.getScreenWidth(getContext(), true) + oriWidth) / 2 + left;
            end_top = heightScreen;
            end_bottom = heightScreen;
        }

        // Slide animation of the left bar
        float fromXDelta = mLastLeft;
        float toXDelta   = -end_left;
        float fromYDelta = 0;
        float toYDelta = 0;
        TranslateAnimation translateAnimationIn1 = getTranslateAnimation(fromXDelta, fromYDelta, toXDelta, toYDelta);
        // Slide animation of the right bar
        fromXDelta = mLastRight;
        toXDelta   = end_right;
        fromYDelta = 0;
        toYDelta = 0;
        TranslateAnimation translateAnimationIn3 = getTranslateAnimation(fromXDelta, fromYDelta, toXDelta, toYDelta);

        // Slide animation of the top bar
        fromXDelta = 0;
        toXDelta   = 0;
        fromYDelta = mLastTop;
        toYDelta   = -end_top;
        TranslateAnimation translateAnimationIn4 = getTranslateAnimation(fromXDelta, fromYDelta, toXDelta, toYDelta);
        // Slide animation of the bottom bar
        fromXDelta = 0;
        toXDelta   = 0;
        fromYDelta = mLastBottom;
        toYDelta   = end_bottom;
        TranslateAnimation translateAnimationIn2 = getTranslateAnimation(fromXDelta, fromYDelta, toXDelta, toYDelta);

        // Stored before the null check, so the next call starts from here even if no bars were
        // found.
        mLastLeft = -end_left;
        mLastRight = end_right;
        mLastTop = -end_top;
        mLastBottom = end_bottom;

        // Only the left bar is checked and the other three are used unchecked, so the layout must
        // hold all four ids.
        if (leftLayout != null){
            leftLayout.setAnimation(translateAnimationIn1);
            rightLayout.setAnimation(translateAnimationIn3);
            topLayout.setAnimation(translateAnimationIn4);
            bottomLayout.setAnimation(translateAnimationIn2);

            AnimationSet animationIn = new AnimationSet(false);
            animationIn.addAnimation(translateAnimationIn2);
            animationIn.addAnimation(translateAnimationIn4);
            animationIn.addAnimation(translateAnimationIn3);
            animationIn.addAnimation(translateAnimationIn1);
            animationIn.start();
        }
    }

    /**
     * Reorders its from-X, from-Y, to-X, to-Y arguments into TranslateAnimation's from-X, to-X,
     * from-Y, to-Y order; fill-after leaves the view at its end offset.
     */
    public TranslateAnimation getTranslateAnimation(float fromXDelta, float fromYDelta, float toXDelta, float toYDelta){
        TranslateAnimation translateAnimation;
        translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        translateAnimation.setDuration(ANIMATION_DURATION);
        translateAnimation.setFillAfter(true);
        return translateAnimation;
    }
}
