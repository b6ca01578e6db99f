/*
 * Draws a looping loading indicator of six bars that slide in from the left, pause near the middle
 * and slide out to the right. init builds a centred container, then createViews turns the sizes
 * and initialX tables into invisible child views and createAnimations builds one in-set and one
 * out-set per bar, with matching indexes across mViews, mAnimationsIn and mAnimationsOut.
 * startAnimation rebuilds these and calls animateViewsIn, whose listeners chain each bar from its
 * in-set to its out-set and count finished bars in mAnimationCount. canAnimate is read by every
 * callback, and clearing it is how stopAnimation ends the loop.
 */
package com.zenratra.keosklib.util.animation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.zenratra.keosklib.R;

import java.util.ArrayList;

public class RaschAnimation extends AbstractLoadingAnimation {

    RelativeLayout mContainer;
    /**
     * True while the loop runs; callbacks still pending after stopAnimation see false and do
     * nothing more.
     */
    boolean canAnimate;

    /**
     * Index i in all three lists belongs to the same bar, because createAnimations builds one pair
     * per entry of mViews.
     */
    ArrayList<View> mViews = new ArrayList<View>();
    ArrayList<Animation> mAnimationsIn = new ArrayList<Animation>();
    ArrayList<Animation> mAnimationsOut = new ArrayList<Animation>();

    // widths and left offsets of the bars, in dp
    int[] sizes = new int[] { 45, 44, 14, 84, 26, 32};
    int[] initialX = new int[] { 230, 180, 160, 70, 38, 0};
    DisplayMetrics mMetrics;
    float mViewsPercent;

    /**
     * Bars whose out-animation has finished in the current round, counted from 0.
     */
    int mAnimationCount = 0;

    public RaschAnimation(Context context) {
        super(context);
        mMetrics = getContext().getResources().getDisplayMetrics();
        init();
    }

    public RaschAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMetrics = getContext().getResources().getDisplayMetrics();
        init();
    }

    public RaschAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMetrics = getContext().getResources().getDisplayMetrics();
        init();
    }

    void init() {
        mContainer = new RelativeLayout(getContext());
        mContainer.setBackgroundColor(Color.TRANSPARENT);
        // Uses this view's own layout params rather than the container's, so the indicator fills
        // its parent.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The 6 dp goes on as top and bottom padding, so the MATCH_PARENT bars are 30 - 12 = 18 dp
        // tall.
        int heightInDp = 6;
        int height = dpToPx(heightInDp);
        setBackgroundColor(Color.TRANSPARENT);
        int screenWidth = mMetrics.widthPixels;

        // container layout
        RelativeLayout.LayoutParams listLayoutParams = new RelativeLayout.LayoutParams(dpToPx(600), dpToPx(30));
        listLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Centres against the full screen width, not the parent; for example, a 1000 px screen at
        // density 1 gives (1000 - 600) / 2 = 200 px.
        listLayoutParams.leftMargin = (screenWidth-listLayoutParams.width)/2;
        mContainer.setLayoutParams(listLayoutParams);
        mContainer.setPadding(0, height, 0, height);
        // Fraction of the container width spanned by the bars, from the left edge of the first
        // bar's offset plus its width. Example: (230+45) dp over 600 dp gives 45.8 before the
        // division by 100, so 0.458 after.
        mViewsPercent = dpToPx(initialX[0]+sizes[0])*100f/listLayoutParams.width;
        mViewsPercent = mViewsPercent/100;

        // Order matters: createAnimations loops over mViews and reads mViewsPercent, so both must
        // be set first.
        createViews();
        createAnimations();

        addView(mContainer);
    }

    int dpToPx(int dp) {
        // Rounds to whole pixels; for example, at density 2, 45 dp becomes 90 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mMetrics));
    }

    void createViews() {
        // Clearing first keeps repeated calls from startAnimation from adding a second set of
        // bars.
        mViews.clear();
        mContainer.removeAllViews();
        for (int i=0; i < sizes.length; i++) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx(sizes[i]), ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = dpToPx(initialX[i]);
            View child = new View(getContext());
            child.setBackgroundResource(R.drawable.rasch_shadow);
            // Stays hidden until its in-animation starts, when the listener in animateViewsIn
            // makes it visible.
            child.setVisibility(View.INVISIBLE);
            child.setLayoutParams(layoutParams);
            mViews.add(child);
            mContainer.addView(child);
        }
    }

    void createAnimations() {
        mAnimationsIn.clear();
        mAnimationsOut.clear();
        for (int i=0; i < mViews.size(); i++) {
            // Passing true makes the children share the set's interpolator, so the
            // AccelerateInterpolator set below applies to both the slide and the fade.
            AnimationSet animationSetIn = new AnimationSet(true);
            AnimationSet animationSetOut = new AnimationSet(true);

            // Moves from half the parent width to the left up to 0.5 - mViewsPercent/2; with 0.458
            // that is 0.271 of the parent width.
            TranslateAnimation in = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, -0.5f,
                    Animation.RELATIVE_TO_PARENT, 0.5f - (mViewsPercent/2f),
                    Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0);

            // Starts where the in-slide ends, so there is no jump, then moves a full parent width
            // to the right.
            TranslateAnimation out = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.5f -(mViewsPercent/2f),
                    Animation.RELATIVE_TO_PARENT, 1,
                    Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0);

            AlphaAnimation fadeAnim = new AlphaAnimation(0f, 1f);
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);

            int stagger = 35;
            // Each bar starts 35 ms after the one before it, so the sixth bar (i = 5) starts 175
            // ms late.
            in.setStartOffset(stagger * i);
            // The out-slide and its fade wait 200 ms together, which holds the bar still and
            // opaque before it leaves.
            out.setStartOffset(200);
            fadeOut.setStartOffset(200);

            animationSetIn.addAnimation(in);
            animationSetIn.addAnimation(fadeAnim);
            // Keeps the final position and alpha after the set ends, until clearAnimation removes
            // them.
            animationSetIn.setFillAfter(true);

            animationSetOut.addAnimation(out);
            animationSetOut.addAnimation(fadeOut);
            animationSetOut.setFillAfter(true);

            int speed = 750;
            animationSetIn.setDuration(speed);
            animationSetOut.setDuration(speed);
            animationSetOut.setInterpolator(new AccelerateInterpolator());

            mAnimationsIn.add(animationSetIn);
            mAnimationsOut.add(animationSetOut);
        }
    }

    @Override
    public void stopAnimation() {
        canAnimate = false;

        mAnimationsIn.clear();
        mAnimationsOut.clear();
        mViews.clear();
        mContainer.removeAllViews();
    }

    @Override
    public void startAnimation() {
        // Prevents a second loop from starting on the same views while one is already running.
        if (canAnimate) {
            return;
        }

        // Views and animations are rebuilt because stopAnimation discards them, and the count of
        // finished bars starts again.
        createViews();
        createAnimations();
        mAnimationCount = 0;

        canAnimate = true;
        animateViewsIn();
    }

    /**
     * Starts one round: each bar runs its in-set, then its out-set, and the last bar to finish
     * starts the next round.
     */
    public void animateViewsIn() {
        if  (!canAnimate) return;
        for (int i=0; i < mViews.size(); i++) {
            final View view = mViews.get(i);
            view.clearAnimation();
            Animation a1 = mAnimationsIn.get(i);
            final Animation a2 = mAnimationsOut.get(i);
            // Reset so that animations from an earlier round can run again from their start.
            a1.reset();
            a2.reset();

            a2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!canAnimate) return;
                    // Waits 100 ms before hiding the bar, so bars leave one by one before a new
                    // round begins.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.clearAnimation();
                            view.setVisibility(View.INVISIBLE);
                            // With six bars, the first five finishes raise the count to 5, and the
                            // sixth (count == 5) starts a new round and sets the count back to 0.
                            if (mAnimationCount == mViews.size()-1) {
                                if (canAnimate) {
                                    animateViewsIn();
                                }
                                mAnimationCount = 0;
                            } else {
                                mAnimationCount++;
                            }
                        }
                    }, 100);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            a1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!canAnimate) return;
                    // Posted so the out-set is started after this end callback returns, not inside
                    // it.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.clearAnimation();
                            view.setAnimation(a2);
                            a2.startNow();
                        }
                    });
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            view.setAnimation(a1);
            // startNow sets the start time to now; the start offset of each bar still delays its
            // slide.
            a1.startNow();
        }
    }
}
