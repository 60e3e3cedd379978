/*
 * Sizes a FrameLayout so its height follows its measured width at a fixed ratio read from XML
 * attributes, and children are laid out in a box of that shape.
 */
package com.solnorel.longcube.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.solnorel.longcube.R;

/**
 * 提供具有自动调整图像宽高比的FrameLayout
 */
public class AspectFrameLayout extends FrameLayout {

    private int width;
    private int height;

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectFrameLayout);
        // Attribute index 0 holds the width part of the ratio and index 1 the height part; each
        // defaults to 1, which gives a square.
        width = typedArray.getInteger(0, 1);
        height = typedArray.getInteger(1, 1);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        final float aspect = 1f * this.width / this.height;
        if (width != 0) {
            // For a 16:9 ratio and a width of 1080, aspect is about 1.778 and the height becomes
            // 607 after truncation; a zero width leaves the height at 0. Both specs keep their
            // original modes, so only the sizes change.
            height = (int) (width / aspect);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.getMode(heightMeasureSpec)));
    }
}
