package com.zenratra.keosklib.viewer.scrollview.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.zenratra.keosklib.R;

/**
 * A FrameLayout inside a zooming view: it passes the visible region and the scale on to its
 * children that take them, and keeps children tagged with R.id.z_order in that order.
 */
public class ZoomContentFrameLayout extends FrameLayout implements ZoomContentInterface {

    public ZoomContentFrameLayout(Context context) {
        super(context);
    }

    public ZoomContentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomContentFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        Object zOrder = child.getTag(R.id.z_order);
        // Only children added without an index (index < 0) and with an Integer tag are placed by z
        // order; an explicit index is kept as given.
        if (index < 0 && zOrder instanceof Integer) {
            // before the first child with a higher z order
            for (int i = 0; i < getChildCount(); i++) {
                Object other = getChildAt(i).getTag(R.id.z_order);
                // Only a strictly higher value stops the search, so equal z orders keep the order
                // they were added in, and children without an Integer tag are passed over. If none
                // is higher, index stays negative and the child goes last.
                if (other instanceof Integer && (Integer) other > (Integer) zOrder) {
                    index = i;
                    break;
                }
            }
        }
        super.addView(child, index, params);
    }

    @Override
    public void drawRegion(Rect visibleRect, float scale) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ZoomContentInterface) {
                Rect childRect = new Rect(visibleRect);
                // The child's position times the scale; for example, top 300 at scale 1.5 moves
                // the rect up by 450.
                childRect.offset((int) (-child.getLeft() * scale), (int) (-child.getTop() * scale));
                ((ZoomContentInterface) child).drawRegion(childRect, scale);
            }
        }
    }

    @Override
    public void onScaleChanged(float scale) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ZoomContentInterface) {
                ((ZoomContentInterface) child).onScaleChanged(scale);
            }
        }
    }

    /**
     * Asks the zooming view around this one to send its visible region again.
     */
    public void requestDrawRegion() {
        // The request goes to the nearest ZoomContentFrameLayout above this one, past any other
        // parents, which passes it further up the same way. The topmost one finds none and nothing
        // more happens.
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof ZoomContentFrameLayout)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            ((ZoomContentFrameLayout) parent).requestDrawRegion();
        }
    }
}
