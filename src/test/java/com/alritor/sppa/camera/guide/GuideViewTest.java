/*
 * Checks that drawing the guide view reads the feature points it is given without rewriting them.
 * A view sized by setup gets six points, draws twice onto a larger canvas, and then the first and
 * third points must keep their coordinates.
 */
package com.alritor.sppa.camera.guide;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.model.FeaturePoint;

@RunWith(RobolectricTestRunner.class)
public class GuideViewTest {

    @Test
    public void redrawingTheGuideLeavesTheMarkersCornersWhereTheyWere() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener ignores every status and distance it is handed, so only the points' state
        // is observed.
        GuideView view = new GuideView(activity, (status, distance) -> { });
        view.setup(540, 960);
        ArrayList<FeaturePoint> points = new ArrayList<>(List.of(new FeaturePoint(10, 20), new FeaturePoint(90, 20),
                new FeaturePoint(90, 100), new FeaturePoint(10, 100), new FeaturePoint(150, 80), new FeaturePoint(127, 37.5)));
        view.setFeaturePoints(points);

        // The bitmap is twice the 540 by 960 passed to setup in each direction, so points rescaled
        // in place would show here, and more so after the second draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        view.draw(canvas);
        assertEquals(10, points.get(0).x, 0);
        assertEquals(100, points.get(2).y, 0);
    }
}
