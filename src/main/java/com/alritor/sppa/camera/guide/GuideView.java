/*
 * Draws the camera guide overlay: a background bitmap with the crop window cut out, plus corner
 * brackets and an outline whose color follows a distance carried in the feature-point list. setup
 * must run before the first draw, because it loads the background and creates both paints.
 * setFeaturePoints and setGuideTextHighlightLevel only store state and invalidate, and onDraw does
 * all drawing. In the idle level, onDraw shifts the corners into view space, then drawGuide picks
 * a band (far, near or correct), swaps the background and tells the listener. Finally drawMask
 * composites that background over everything outside the crop window.
 */
package com.alritor.sppa.camera.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import com.alritor.sppa.camera.R;
import com.alritor.sppa.camera.controller.CameraController;
import com.alritor.sppa.camera.util.AppConfig;

import java.util.ArrayList;

import app.model.FeaturePoint;

public class GuideView extends View {

    private Context context = null;
    private Bitmap background = null;
    private Paint strokePaint = null;
    private Paint linePaint = null;
    private Path cornerPath = null;
    private Path guidePath = null;
    private ArrayList<FeaturePoint> featurePoints = null;

    /**
     * Resolved from color resources in setup; drawGuide applies one of them to both paints
     * according to the distance band.
     */
    private int nearColor, correctColor, farColor;

    /**
     * onDraw paints nothing unless the level is GUIDE_LEVEL_IDLE.
     */
    private CameraController.GuideLevel guideLevel = CameraController.GuideLevel.GUIDE_LEVEL_IDLE;
    private GuideStateListener stateListener;

    public GuideView(Context context, GuideStateListener stateListener) {
        super(context);
        this.context = context;
        this.stateListener = stateListener;
    }

    /**
     * Needs at least six entries. Entries 0 to 3 are corners whose bracket directions make them
     * top-left, top-right, bottom-right and bottom-left. The y of entry 4 holds the distance, and
     * the x and y of entry 5 are formatted as longitude and latitude.
     */
    private void drawGuide(
            Canvas canvas,
            Paint strokePaint,
            Path guidePath,
            Paint linePaint,
            Path cornerPath,
            ArrayList<FeaturePoint> featurePoints
    ) {
        // A null list, or a null entry among the first four, returns early with the background and
        // paints unchanged; paths built so far are left unfinished and undrawn.
        if (featurePoints == null) {
            return;
        }
        {
            FeaturePoint featurePoint = featurePoints.get(0);
            if (featurePoint == null) return;

            // The casts truncate toward zero, so a corner at 12.9 is drawn at 12.
            int ix = (int)(featurePoint.x);
            int iy = (int)(featurePoint.y);

            int cornerLength = 40;

            // Draws an L starting 40 px below the corner, up to it, then 40 px right: a top-left
            // bracket.
            guidePath.moveTo(ix, iy + cornerLength);
            guidePath.lineTo(ix, iy);
            guidePath.lineTo(ix + cornerLength, iy);

            // The outline starts 5 px outward on both axes, so a corner at (100,200) starts it at
            // (95,195).
            cornerPath.moveTo(ix - 5, iy - 5);
        }

        {
            FeaturePoint featurePoint = featurePoints.get(1);
            if (featurePoint == null) return;

            int ix = (int)(featurePoint.x);
            int iy = (int)(featurePoint.y);

            int cornerLength = 40;

            // Top-right bracket: down 40 px and left 40 px from the corner.
            guidePath.moveTo(ix, iy + cornerLength);
            guidePath.lineTo(ix, iy);
            guidePath.lineTo(ix - cornerLength, iy);

            cornerPath.lineTo(ix + 5, iy - 5);
        }

        {
            FeaturePoint featurePoint = featurePoints.get(2);
            if (featurePoint == null) return;

            int ix = (int)(featurePoint.x);
            int iy = (int)(featurePoint.y);

            int cornerLength = 40;

            // Bottom-right bracket: 40 px leftward and 40 px upward legs.
            guidePath.moveTo(ix - cornerLength, iy);
            guidePath.lineTo(ix, iy);
            guidePath.lineTo(ix, iy - cornerLength);

            cornerPath.lineTo(ix + 5, iy + 5);
        }

        {
            FeaturePoint featurePoint = featurePoints.get(3);
            if (featurePoint == null) return;

            int ix = (int)(featurePoint.x);
            int iy = (int)(featurePoint.y);

            int cornerLength = 40;

            // Bottom-left bracket: 40 px rightward and 40 px upward legs.
            guidePath.moveTo(ix + cornerLength, iy);
            guidePath.lineTo(ix, iy);
            guidePath.lineTo(ix, iy - cornerLength);

            // Each corner is pushed 5 px outward diagonally, so the outline sits just outside the
            // brackets.
            cornerPath.lineTo(ix - 5, iy + 5);

            FeaturePoint featurePoint0 = featurePoints.get(0);
            if (featurePoint0 == null) return;

            // The outline ends at the first corner itself, not at its offset start point.
            cornerPath.lineTo((int)featurePoint0.x, (int)featurePoint0.y);
        }

        // Truncated like the corners, so a distance of 69.9 becomes 69 and falls in the far band.
        int distance = (int)featurePoints.get(4).y;
        // Formats with one decimal in the default locale, so 127.46 becomes "127.5"; some locales
        // use a comma separator.
        String lon = String.format("%.1f", featurePoints.get(5).x);
        String lat = String.format("%.1f", featurePoints.get(5).y);

        // Recycles the current bitmap before decoding a replacement. This relies on background
        // being non-null, which setup and every earlier pass through here ensure.
        background.recycle();
        background = null;

        System.out.println(">>>>>>> distance :  " + distance);
        // Bands: below 70 is far (status 0), above 95 is near (status 1), and 70 to 95 inclusive
        // is correct (status 2). For example, 70 gives correct and 96 gives near.
        if(distance < 70){
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.trans_bg_far);

            strokePaint.setColor(farColor);
            linePaint.setColor(farColor);
            // setColor also replaces the alpha, so the translucency is set again after each color
            // change.
            linePaint.setAlpha(96);

            stateListener.onGuideStatus(0, distance);

        }else if(distance > 95){
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.trans_bg_near);

            strokePaint.setColor(nearColor);
            linePaint.setColor(nearColor);
            linePaint.setAlpha(96);

            stateListener.onGuideStatus(1, distance);
        }else{
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.trans_bg_correct);

            strokePaint.setColor(correctColor);
            linePaint.setColor(correctColor);
            linePaint.setAlpha(96);

            // Only the correct band records a capture name; lon 127.5 and lat 37.4 give
            // "127.5(37.4)".
            AppConfig.lastCaptureName = lon + "(" + lat + ")";

            stateListener.onGuideStatus(2, distance);
        }

        System.out.println(">>>>>>> error " + "탐지대 333333333333333333333333");
        // Strokes go straight onto the view canvas. drawMask then paints the background over them
        // everywhere outside the crop window.
        canvas.drawPath(guidePath, strokePaint);
        canvas.drawPath(cornerPath, linePaint);
        System.out.println(">>>>>>> error " + "탐지대 44444444444444444444444444");
    }


    private void drawMask(Canvas canvas){
        // Builds a copy of the background with a window punched out. The mask is a preview-sized
        // bitmap and the window is AppConfig.cropRect. Two full-size bitmaps are allocated on every
        // draw.
        Bitmap workingBitmap = Bitmap.createBitmap(AppConfig.previewWidth, AppConfig.previewHeight, Bitmap.Config.ARGB_8888);

        Bitmap maskBitmap = Bitmap.createBitmap(AppConfig.previewWidth, AppConfig.previewHeight, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(maskBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setARGB(255, 255, 255, 255);

        // Only the crop rectangle is opaque in the mask; the rest of the bitmap stays fully
        // transparent.
        tempCanvas.drawRect(AppConfig.cropRect, paint);

        Canvas mainCanvas = new Canvas(workingBitmap);
        // Drawn unscaled at the origin, so a background sized differently from the preview is
        // cropped or leaves transparent areas.
        mainCanvas.drawBitmap(background, 0, 0, null);

        Paint paint2 = new Paint();
        paint2.setFilterBitmap(false);
        // DST_OUT removes the destination wherever the source is opaque, so the crop area becomes
        // see-through while the rest of the background stays.
        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mainCanvas.drawBitmap(maskBitmap, 0, 0, paint2);
        paint2.setXfermode(null);

        canvas.drawBitmap(workingBitmap, 0, 0, null);
    }

    /**
     * Must be called before the view is drawn: it loads the neutral background and creates the
     * paints that drawGuide and onDraw use.
     */
    public void setup(int w, int h) {
        background = BitmapFactory.decodeResource(context.getResources(), R.drawable.trans_background);

        featurePoints = null;

        strokePaint = null;
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(10);
        strokePaint.setColor(Color.WHITE);

        linePaint = null;
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(5);
        linePaint.setColor(Color.WHITE);
        linePaint.setAlpha(96);

        guidePath = null;

        correctColor = context.getColor(R.color.dist_correct_blue);
        nearColor = context.getColor(R.color.dist_near_orange);
        farColor = context.getColor(R.color.dist_far_red);

        context.getDrawable(R.drawable.trans_bg_correct);
        context.getDrawable(R.drawable.trans_bg_far);
        context.getDrawable(R.drawable.trans_bg_near);
        context.getDrawable(R.drawable.trans_background);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        // Both paths are rebuilt from scratch on every idle frame that has points, so shapes from
        // earlier frames never build up.
        if (guideLevel == CameraController.GuideLevel.GUIDE_LEVEL_IDLE) {
            if (featurePoints != null) {
                guidePath = null;
                guidePath = new Path();

                cornerPath = null;
                cornerPath = new Path();

                System.out.println(">>>>>>> error " + "탐지대 111111111111111111111111111");

                // A shallow copy: entries 4 and 5 remain the caller's objects, and only the first
                // four are replaced below.
                ArrayList<FeaturePoint> fpTemp = new ArrayList<>();
                fpTemp.addAll(featurePoints);

                // shift copies of the four corners by the crop offset, leaving the caller's points
                for(int i = 0; i<4; ++i){
                    // Corners are relative to the crop window. For example, (10,20) with the crop
                    // at left 100 and top 300 becomes (110,320). A null entry among the first four
                    // throws here before drawGuide's null checks run.
                    fpTemp.set(i, new FeaturePoint(fpTemp.get(i).x + AppConfig.cropRect.left,
                            fpTemp.get(i).y + AppConfig.cropRect.top));
                }

                System.out.println(">>>>>>> error " + "탐지대 22222222222222222222");
                drawGuide(canvas, strokePaint, guidePath, linePaint, cornerPath, fpTemp);
            } else {

                // With no points, the outlines are cleared and the neutral background is restored,
                // so no band color stays on screen.
                if(guidePath != null) guidePath.reset();
                if(cornerPath != null) cornerPath.reset();

                background.recycle();
                background = null;
                background = BitmapFactory.decodeResource(context.getResources(), R.drawable.trans_background);
            }

            // The mask is drawn last in both cases, so it lies above the guide strokes.
            drawMask(canvas);
        }
    }

    /**
     * Keeps the given list by reference; passing null clears the guide on the next idle draw.
     */
    public void setFeaturePoints(ArrayList<FeaturePoint> points) {
        featurePoints = points;

        invalidate();
    }

    public void setDistance(int distance){

    }

    /**
     * Any level other than idle makes onDraw skip all drawing until idle is set again.
     */
    public void setGuideTextHighlightLevel(CameraController.GuideLevel level) {
        guideLevel = level;

        invalidate();
    }
}
