/*
 * Draws a level indicator over the preview: guide lines across the crop window, a label with the
 * current tilt angle, and a cross of marks rotated by the original angle. setup must come first,
 * because it creates both paints. setAngles stores the two angles and invalidates, and onDraw
 * draws the lines, then the text, then the marks. The text and the marks turn highlight blue when
 * the current angle is within ±10 degrees and red otherwise; textPaint is shared, and each step
 * restyles it before use.
 */
package com.alritor.sppa.camera.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.alritor.sppa.camera.R;
import com.alritor.sppa.camera.controller.CameraController;
import com.alritor.sppa.camera.util.AppConfig;

import java.text.DecimalFormat;

public class LevelView extends View {
    private Context context = null;
    private Paint linePaint = null;
    private Paint textPaint = null;
    private String levelText;

    /**
     * Reused by drawLabel on each call to hold measured and padded text bounds.
     */
    private final Rect textBounds = new Rect();

    private String label;
    /**
     * X position of the vertical guide line, set by setup.
     */
    private int lineX;

    /**
     * The original angle sets how far the marks are rotated; the current angle drives the
     * displayed text and the ±10 degree color test.
     */
    private double origLevelAngle;
    private double levelAngle;

    /**
     * One decimal with at least one integer digit: 3.14159 becomes "3.1" and 0.04 becomes "0.0".
     */
    private DecimalFormat angleFormat = new DecimalFormat("#0.0");

    private final RectF arcRect = new RectF();

    /**
     * When false, the round-rect marks are skipped and drawAngleMarks draws nothing.
     */
    boolean showArc = true;

    /**
     * When true, onDraw returns before drawing anything.
     */
    boolean hidden = false;

    private CameraController.GuideLevel guideLevel = CameraController.GuideLevel.GUIDE_LEVEL_IDLE;


    public enum Alignment {
        ALIGNMENT_TOP,
        ALIGNMENT_CENTRE,
        ALIGNMENT_BOTTOM
    }

    public LevelView(Context context){
        super(context);
        this.context = context;
    }

    /**
     * The gap is 60 dp rounded to pixels; at density 2 it is 120 px, and 144 px when level. The
     * canvas is rotated about its center by the negative original angle.
     */
    private void drawAngleMarks(Canvas canvas){
        final float scale = context.getResources().getDisplayMetrics().density;

        double level_angle = getLevelAngle();

        int gap = (int)( 60 * scale + 0.5f );
        final double angleRotate = -getOrigLevelAngle();
        final int cx = canvas.getWidth()/2;
        final int cy = canvas.getHeight()/2;

        boolean draw_as_levelled = Math.abs(level_angle) <= 10.0;
        if( draw_as_levelled )
        {
            // The compound assignment truncates back to int: 120 becomes 144, and 121 becomes 145
            // (145.2).
            gap *= 1.2;
        }

        canvas.save();

        // level to the close-to-level angle
        canvas.rotate((float) angleRotate, cx, cy);

        // Half a dp plus half a pixel; at density 2 this gives 1.5 px.
        final float lineThickness = 0.5f * scale + 0.5f;
        if( showArc )
        {
            // Line against the horizontal
            arcRect.set(cx-gap-lineThickness, cy-2*lineThickness, cx+gap+lineThickness, cy+2*lineThickness);

            // Lines against the vertical
            arcRect.set(cx-2 * lineThickness, cy-gap/2-lineThickness, cx+2 * lineThickness, cy+gap/2+lineThickness);

            textPaint.setColor(draw_as_levelled ? getAngleHighlightColor() : context.getColor(R.color.highlight_red));
            textPaint.setStrokeWidth(10);
            textPaint.setAlpha(130);
            textPaint.setStyle(Paint.Style.STROKE);

            // horizontal mark
            arcRect.set(cx-gap + 80, cy-lineThickness, cx+gap - 80, cy+lineThickness);
            canvas.drawRoundRect(arcRect, lineThickness, lineThickness, textPaint);

            // vertical mark
            arcRect.set(cx-lineThickness, cy-gap/2, cx+lineThickness, cy+gap/2);
            canvas.drawRoundRect(arcRect, lineThickness, lineThickness, textPaint);
            if( draw_as_levelled )
            {
                textPaint.setColor(Color.BLACK);
                textPaint.setColor(getAngleHighlightColor());
            }
        }
    }

    /**
     * The vertical line runs at lineX from the crop top to the crop bottom. The horizontal line
     * crosses the crop width at the canvas's mid-height.
     */
    private void drawGuideLines(Canvas canvas){
        // Lines across the window cut by GuideView's mask (AppConfig.cropRect).
        int lineY = AppConfig.cropRect.top;
        canvas.drawLine(lineX, lineY, lineX, AppConfig.cropRect.bottom, linePaint);
        canvas.drawLine(AppConfig.cropRect.left, canvas.getHeight()/2, AppConfig.cropRect.right, canvas.getHeight()/2, linePaint);
    }

    private void drawAngleText(Canvas canvas){
        double angle = getLevelAngle();

        final float scale = context.getResources().getDisplayMetrics().density;

        canvas.save();

        canvas.getHeight();
        int location[] = new int[2];
        int view_center_x = location[0] + canvas.getWidth()/2;
        int offset_x = location[0] - view_center_x;

        final int gap_dist_x = (int)( 20 * scale + 0.5f );
        final int text_size =  14;

        // The limit leaves 2.5 times the 20 dp gap from the right edge.
        final int max_text_x = canvas.getWidth() - (int)(gap_dist_x * 2.5);
        if( canvas.getWidth()/2 + offset_x > max_text_x )
        {
            int text_x = canvas.getWidth()/2;
        }
        canvas.getHeight();

        int text_color = context.getColor(R.color.highlight_red);
        // 14 sp-style sizing by density: at density 2 the text is 28.5 px.
        textPaint.setTextSize(text_size * scale + 0.5f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Inclusive threshold: 10.0 is drawn blue and underlined, while 10.05 stays red.
        boolean draw_as_level = Math.abs(angle) <= 10.0;
        if( draw_as_level )
        {
            textPaint.setStrokeWidth(10);
            text_color = getAngleHighlightColor();
            textPaint.setUnderlineText(true);
        }else {
            textPaint.setStrokeWidth(10);
        }
        String angle_string = formatAngle(angle);

        // Builds the label prefix, " : ", the formatted angle and a degree sign, for example
        // prefix + " : 3.1°".
        this.levelText = context.getResources().getString(R.string.main_draw_text_angle) + " : " + angle_string + "°";

        // Drawn at fixed pixel position (760, 1420) with bottom alignment. The stroke color 0 is
        // fully transparent, so the filled box behind the text is invisible. The label string
        // fixes the box height, whatever digits the angle has.
        drawLabel(
                canvas, textPaint, levelText, text_color, 0,
                360 + 400, 1420, Alignment.ALIGNMENT_BOTTOM, label, true
        );
        textPaint.setUnderlineText(false);
    }

    private int getAngleHighlightColor(){
        return context.getResources().getColor(R.color.highlight_blue);
    }

    private double getLevelAngle(){
        return this.levelAngle;
    }

    private double getOrigLevelAngle(){
        return this.origLevelAngle;
    }

    /**
     * Measures the text relative to its baseline, shifts the bounds for the paint's horizontal
     * alignment, pads them by 2 dp, and places them by alignment_y. It then fills the box with
     * stroke_color, when ybounds_text_dropshift is set, and draws the text in color. It leaves the
     * paint in FILL style with the text color.
     */
    public void drawLabel(Canvas canvas, Paint paint, final String text, int color, int stroke_color,
                          int pos_x, int pos_y,
                          final Alignment alignment_y,
                          final String ybounds_text,
                          boolean ybounds_text_dropshift
    )
    {
        final float scale = context.getResources().getDisplayMetrics().density;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(stroke_color);
        int shift_y = 0;
        if( ybounds_text != null )
        {
            paint.getTextBounds(ybounds_text, 0, ybounds_text.length(), textBounds);
            // Height of the reference string's bounds; for example, top -30 and bottom 8 give 38.
            shift_y = textBounds.bottom - textBounds.top;
        }

        paint.getTextBounds(text, 0, text.length(), textBounds);
        if( ybounds_text != null )
        {
            // The box uses the reference height instead of the text's own, so labels whose glyphs
            // differ get boxes of equal height.
            textBounds.bottom = textBounds.top + shift_y;
        }
        final int padding = (int) (2 * scale + 0.5f); // extra margin around the text bounds
        if( paint.getTextAlign() == Paint.Align.RIGHT || paint.getTextAlign() == Paint.Align.CENTER )
        {
            float width = paint.measureText(text);
            if( paint.getTextAlign() == Paint.Align.CENTER )
                width /= 2.0f;
            // Text drawn with CENTER alignment extends half its width left of pos_x; a width of
            // 100 shifts the bounds 50 px left.
            textBounds.left -= width; textBounds.right -= width;
        }

        textBounds.left += pos_x - padding;
        textBounds.right += pos_x + padding;
        // Distance from the box top to the baseline; top -30 with padding 4 gives 33.
        int diff_y = - textBounds.top + padding - 1;
        if( alignment_y == Alignment.ALIGNMENT_TOP )
        {
            int height = (textBounds.bottom-textBounds.top) + 2 * padding;
            // Top alignment puts the box top at pos_y-1 and moves the baseline down by diff_y, so
            // the text hangs below pos_y.
            textBounds.top = pos_y - 1;
            textBounds.bottom = textBounds.top + height;
            pos_y += diff_y;
        }
        else if( alignment_y == Alignment.ALIGNMENT_CENTRE )
        {
            // Centre alignment places the box halfway between pos_y-1 and the bottom-aligned top,
            // and moves the baseline by half of diff_y.
            int top = textBounds.top + pos_y - padding;
            int bottom = textBounds.bottom + pos_y + padding;
            int height = bottom - top;
            top = (int)((pos_y - 1 + top) * 0.5);
            textBounds.top = top;
            textBounds.bottom = textBounds.top + height;
            pos_y += (int)(diff_y*0.5);
        }
        else
        {
            // Bottom alignment treats pos_y as the baseline and only pads the measured bounds
            // around it.
            textBounds.top += pos_y - padding;
            textBounds.bottom += pos_y + padding;
        }

        if( ybounds_text_dropshift )
            canvas.drawRect(textBounds, paint);
        paint.setColor(color);
        canvas.drawText(text, pos_x, pos_y, paint);
    }

    public String formatAngle( double angle ) {

        // Rounding uses DecimalFormat's default half-even mode.
        String angle_string = this.angleFormat.format(angle);
        if( Math.abs(angle) < 0.1 ) {
            // Only values that format to zero lose the minus: -0.04 gives "0.0", but -0.06 rounds
            // to "-0.1" and keeps it.
            angle_string = angle_string.replaceAll( "^-(?=0(.0*)?$)", "" ); // avoid displaying -0.0 for angles close to 0
        }
        return angle_string;
    }

    /**
     * Must be called before the view is drawn, because onDraw's helpers use both paints and lineX.
     */
    public void setup(int lineX, int box_bottom){
        this.lineX = lineX;

        this.label = context.getString(R.string.main_draw_text_angle);

        textPaint = null;
        textPaint = new Paint();
        textPaint.setColor(context.getResources().getColor(R.color.posco));
        textPaint.setStrokeWidth(10);
        textPaint.setStyle(Paint.Style.STROKE);

        linePaint = null;
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setAntiAlias(true);
        linePaint.setAlpha(96);
        linePaint.setStrokeWidth(10);

    }

    /**
     * origAngle drives the rotation of the marks; curAngle drives the text and the color choice.
     */
    public void setAngles(double origAngle, double curAngle){
        this.origLevelAngle = origAngle;
        this.levelAngle = curAngle;

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas){
        // Hidden suppresses the lines, the text and the marks alike.
        if(hidden) return;

        if(guideLevel == CameraController.GuideLevel.GUIDE_LEVEL_IDLE) {
            drawGuideLines(canvas);
        }

        // The text is drawn before the marks, so the marks appear on top wherever they overlap.
        drawAngleText(canvas);

        drawAngleMarks(canvas);
    }
}
