/*
 * A TextureView that keeps a set width-to-height ratio: setAspectRatio stores the ratio and
 * requests layout, and onMeasure shrinks one side of the offered space to match it.
 */
package com.alritor.sppa.camera.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

// 지정한 비율에 맞춰 크기를 조정하는 TextureView
public class AutoFitTextureView extends TextureView {

    // 비율
    private int aspectWidth = 0, aspectHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(int width, int height) {
        // Zero in either value turns fitting off; negative values are rejected.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == aspectWidth || 0 == aspectHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Fits inside the offered space: a 4:3 ratio in 1080x1920 gives 1080 < 2560, so
            // 1080x810; integer division truncates.
            if (width < height * aspectWidth / aspectHeight) {
                setMeasuredDimension(width, width * aspectHeight / aspectWidth);
            } else {
                setMeasuredDimension(height * aspectWidth / aspectHeight, height);
            }
        }
    }
}
