/*
 * Image view that, once it holds a drawable, fills the width its parent offers and sets its height
 * to keep the drawable's intrinsic aspect ratio; with no drawable it keeps the size ImageView
 * measured.
 */
package com.zenratra.keosklib.mainmenu;

import android.content.Context;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    //<editor-fold desc="Initialization">
    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AspectRatioImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    //</editor-fold>

    //<editor-fold desc="Visualization">
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getDrawable() == null) return;

        // The spec's size is used whatever its mode, so even a wrap-content width takes the full
        // offered space.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Multiplying before dividing keeps integer precision: width 600 with a 400 by 300
        // drawable gives 600*300/400 = 450.
        int height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
    //</editor-fold>
}
