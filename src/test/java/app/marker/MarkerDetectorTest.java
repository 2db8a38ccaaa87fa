/*
 * Robolectric tests of MarkerDetector on crops that the simulated camera in Devices renders. They
 * check the six points from detectMarkers, the region from detectCorners with and without an
 * alignment pattern in the code, and that frames with no marker give null.
 */
package app.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.alritor.sppa.camera.Devices;
import com.alritor.sppa.camera.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.model.FeaturePoint;

@RunWith(RobolectricTestRunner.class)
public class MarkerDetectorTest {

    @Before
    public void setUp() {
        // Devices keeps its settings in static fields, so each test starts from an undropped pile
        // with the marker shown, whatever the previous test left.
        Devices.drop = 0;
        Devices.markerShown = true;
    }

    /** Frames of the set screen's crop; the marker's finder centres lie 3.5 and 21.5 modules in. */
    private static ArrayList<Bitmap> frames(int count) {
        ArrayList<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            frames.add(Devices.picture(AppConfig.cropRect));
        }
        return frames;
    }

    private static void assertPoint(double x, double y, FeaturePoint point) {
        assertEquals(x, point.x, 1);
        assertEquals(y, point.y, 1);
    }

    @Test
    public void detectMarkersGivesTheWidenedCornersTheSequenceAndTheSize() {
        MarkerDetector detector = new MarkerDetector();
        ArrayList<FeaturePoint> points = detector.detectMarkers(frames(3));

        // Finder centres at x 284.75 and 365.75, y 255.75 and 336.75: 81 px apart.
        assertEquals(6, points.size());
        // The four corners are the finder centres pushed out by half their 81 px spacing. For
        // example, 284.75 - 40.5 = 244.25 and 336.75 + 40.5 = 377.25. They come clockwise from the
        // top left.
        assertPoint(244.25, 215.25, points.get(0));
        assertPoint(406.25, 215.25, points.get(1));
        assertPoint(406.25, 377.25, points.get(2));
        assertPoint(244.25, 377.25, points.get(3));
        assertPoint(150, 81, points.get(4));
        assertPoint(84 * 4.26 / 100, 84 * 2.39 / 100, points.get(5));
        assertEquals(150, detector.getSequence());
    }

    @Test
    public void detectCornersGivesTheRegionAroundTheMarker() {
        FeaturePoint[] region = new MarkerDetector().detectCorners(frames(3));
        // The region starts 1.5 spacings left of the left finder centre and one spacing above the
        // top one, and is 4 spacings square. With 81 px that is a corner at (163.25, 174.75) and a
        // size of 324 by 324.
        assertPoint(284.75 - 1.5 * 81, 255.75 - 81, region[0]);
        assertPoint(81 + 3 * 81, 4 * 81, region[1]);
    }

    @Test
    public void detectCornersKeepsAllThreeFinderPatternsOfACodeWithoutAnAlignmentPattern() {
        // The finally block puts back Devices.qr(2), because Devices.QR is static and the other
        // tests expect the default code.
        Devices.QR = Devices.qr(1);
        try {
            FeaturePoint[] region = new MarkerDetector().detectCorners(frames(3));
            // Finder centres 3.5 and 17.5 modules in: 63 px apart.
            assertPoint(284.75 - 1.5 * 63, 255.75 - 63, region[0]);
            assertPoint(63 + 3 * 63, 4 * 63, region[1]);
        } finally {
            Devices.QR = Devices.qr(2);
        }
    }

    @Test
    public void framesWithoutTheMarkerGiveNothing() {
        Devices.markerShown = false;
        assertNull(new MarkerDetector().detectMarkers(frames(3)));
    }
}
