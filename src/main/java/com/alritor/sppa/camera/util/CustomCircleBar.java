/*
 * Custom view that draws a fixed-position ring with its right half filled in. The coordinates are
 * absolute pixels, so the drawing ignores the view's size and attributes.
 */
package com.alritor.sppa.camera.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alritor.sppa.camera.R;

public class CustomCircleBar extends View {

    public CustomCircleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.menu_bg));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(40);
        // The oval from (200,200) to (700,700) is a circle of diameter 500 centred on (450,450);
        // the 360-degree sweep draws the full ring 40 pixels wide.
        canvas.drawArc(200, 200, 700, 700, 0, 360, false, paint);
        paint.setColor(getResources().getColor(R.color.history_navi_blue2));
        paint.setStyle(Paint.Style.FILL);
        // Starts at -90 degrees (12 o'clock) and sweeps 180 degrees clockwise; with FILL, this
        // fills the right semicircle.
        canvas.drawArc(200, 200, 700, 700, -90, 180, false, paint);
    }
}
