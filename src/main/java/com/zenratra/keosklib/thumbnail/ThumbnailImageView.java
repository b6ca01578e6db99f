/*
 * Image view that, once it has a drawable, takes the full height it is offered and sizes its width
 * to the drawable's aspect ratio, capped at the offered width.
 */
package com.zenratra.keosklib.thumbnail;

import android.content.Context;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ThumbnailImageView extends AppCompatImageView {

    public ThumbnailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ThumbnailImageView(Context context) {
        super(context);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Without a thumbnail yet it measures as a plain image view.
        if (getDrawable() == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Only the sizes are read, not the spec modes, so the height is taken as offered even
        // under AT_MOST or UNSPECIFIED.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A zero intrinsic height gives infinity or NaN here.
        float ratioWidth = (float)(getDrawable().getIntrinsicWidth()) / (float)(getDrawable().getIntrinsicHeight());

        int newWidth = (int) (height * ratioWidth);

        // Example: a 200x100 drawable with a 300 px height gives 600; with 500 px offered the
        // width becomes 500, and with 800 it stays 600.
        int finalWidth = newWidth < MeasureSpec.getSize(widthMeasureSpec) ? newWidth : width;

        setMeasuredDimension(finalWidth, height);
    }
}
