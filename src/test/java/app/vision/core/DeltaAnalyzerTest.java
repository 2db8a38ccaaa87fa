/*
 * Robolectric tests of DeltaAnalyzer on frames that Devices renders with the pile dropped by a
 * given number of pixels. They check when findCommonPoints accepts a reference, and the shifts a
 * FrameProcessor worker records for a run of frames while an ErrorImageSaver stores a frame that
 * does not match. They also check that analyze treats a flat frame as noise and returns a copy of
 * it.
 */
package app.vision.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.alritor.sppa.camera.Devices;
import com.alritor.sppa.camera.measure.ErrorImageSaver;
import com.alritor.sppa.camera.measure.FrameProcessor;
import com.alritor.sppa.camera.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import app.model.FeaturePoint;

@RunWith(RobolectricTestRunner.class)
public class DeltaAnalyzerTest {
    /** The camera picture's area that the frames show, and the marker's region in the frames. */
    private static final Rect AREA = new Rect(330, 560, 730, 1060);
    /**
     * The frames are AREA's 400 by 500 px. REGION picks a 220 by 300 box at (100, 100) inside
     * them. CROP is that same box in camera-picture coordinates: 330 + 100 = 430, 560 + 100 = 660,
     * 430 + 220 = 650 and 660 + 300 = 960.
     */
    private static final FeaturePoint[] REGION = {new FeaturePoint(100, 100), new FeaturePoint(220, 300)};
    private static final Rect CROP = new Rect(430, 660, 650, 960);

    @Before
    public void setUp() {
        Devices.drop = 0;
        Devices.markerShown = true;
    }

    private static ArrayList<Bitmap> frames(double... drops) {
        ArrayList<Bitmap> frames = new ArrayList<>();
        for (double drop : drops) {
            // Devices.drop is static, so it has to be set before each picture is taken.
            Devices.drop = drop;
            frames.add(Devices.picture(AREA));
        }
        return frames;
    }

    /**
     * Adds the frame under the queue's lock, then polls for up to about 2 s until the frame is
     * recycled, which the test takes as the worker being done with it. Between frames it moves the
     * Robolectric clock forward by 8 ms.
     */
    private static void feed(Queue<Bitmap> queue, Bitmap frame) throws InterruptedException {
        synchronized (queue) {
            queue.add(frame);
        }
        for (int i = 0; i < 2000 && !frame.isRecycled(); i++) {
            Thread.sleep(1);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(8));
    }

    @Test
    public void findCommonPointsNeedsTheSteadyMarkerInsideTheFrames() {
        // Four frames of a still pile agree with their mean profile. Frames drifting by up to 6 px
        // do not: they fail MIN_AGREEMENT or MAX_DRIFT. A region at x 300 and 220 px wide reaches
        // 520, past the 400 px frame, so it is rejected before any profile is built.
        assertTrue(new DeltaAnalyzer().findCommonPoints(frames(0, 0, 0, 0), REGION));
        assertFalse(new DeltaAnalyzer().findCommonPoints(frames(0, 3, 6, 3), REGION));
        assertFalse(new DeltaAnalyzer().findCommonPoints(frames(0, 0),
                new FeaturePoint[]{new FeaturePoint(300, 100), REGION[1]}));
        Devices.markerShown = false;
        // With the marker hidden, the reference check is expected to fail.
        assertFalse(new DeltaAnalyzer().findCommonPoints(frames(0, 0, 0, 0), REGION));
    }

    @Test
    public void measuringGivesEachFramesShiftAndSavesErrorFrames() throws Exception {
        DeltaAnalyzer analyzer = new DeltaAnalyzer();
        assertTrue(analyzer.findCommonPoints(frames(0, 0, 0, 0), REGION));
        ErrorImageSaver saver = new ErrorImageSaver(null, RuntimeEnvironment.getApplication());
        Map<Long, Float> byTime = new HashMap<>();
        ArrayList<Float> values = new ArrayList<>();
        Queue<Bitmap> queue = new LinkedList<>();
        FrameProcessor worker = new FrameProcessor(0, queue, analyzer, saver, byTime, values);
        // The worker crops CROP out of each camera picture. That is the same box REGION picked in
        // the reference frames, so the shifts are measured against that reference.
        worker.setRegion(CROP);
        // Both threads are daemons and are interrupted at the end, so a failed wait does not keep
        // the test JVM alive.
        worker.setDaemon(true);
        saver.setDaemon(true);
        worker.start();
        saver.start();

        for (double drop : new double[]{0, 2, 5, 9}) {
            Devices.drop = drop;
            feed(queue, Devices.picture(CROP));
        }
        // Black and white bands, 8 rows each, give plenty of contrast, so this frame is not
        // treated as flat. It is still expected to match the reference too poorly, so it ends up
        // as an error image and not as a value.
        Bitmap stranger = Bitmap.createBitmap(CROP.width(), CROP.height(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < CROP.height(); y++) {
            for (int x = 0; x < CROP.width(); x++) {
                stranger.setPixel(x, y, y % 16 < 8 ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        feed(queue, stranger);

        File images = new File(RuntimeEnvironment.getApplication().getDataDir(), AppConfig.imagesDir);
        // The saver writes on its own thread, so the test polls for up to about 2 s for the first
        // file.
        for (int i = 0; i < 2000 && images.list().length == 0; i++) {
            Thread.sleep(1);
        }
        worker.interrupt();
        saver.interrupt();
        // Reads the results under byTime's lock. Only the four marker frames should have given
        // values, each within 0.2 px of its drop.
        synchronized (byTime) {
            assertEquals(4, values.size());
            for (int i = 0; i < 4; i++) {
                assertEquals(new float[]{0, 2, 5, 9}[i], values.get(i), 0.2);
            }
        }
        assertEquals(1, saver.getErrorCount());
        assertTrue(images.list()[0].startsWith("error_"));
    }

    @Test
    public void analyzeTakesAFlatFrameForNoise() {
        DeltaAnalyzer analyzer = new DeltaAnalyzer();
        assertTrue(analyzer.findCommonPoints(frames(0, 0), REGION));
        // A uniform 220 by 300 frame has a spread of 0, below MIN_FRAME_CONTRAST. So analyze gives
        // Float.MAX_VALUE and never calls bestShift.
        byte[] flat = new byte[220 * 300];
        Arrays.fill(flat, (byte) 128);

        ArrayList result = analyzer.analyze(flat, 220, 300);
        assertEquals(Float.MAX_VALUE, result.get(0));
        assertNotSame(flat, result.get(1));
        assertTrue(Arrays.equals(flat, (byte[]) result.get(1)));
    }
}
