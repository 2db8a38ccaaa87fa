/*
 * Checks that building a screen recorder prepares its media recorder for a surface under the
 * pending-name folder, and that releasing it both releases the recorder and deletes the video
 * file.
 */
package com.alritor.sppa.camera.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.alritor.sppa.camera.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {

    @Test
    public void recorderIsPreparedForTheSurfaceThenReleasedWithItsFile() throws Exception {
        // The output folder comes from this static, so it is pointed at the app's cache directory
        // before the recorder is built.
        AppConfig.pendingName = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        ScreenRecorder recorder = new ScreenRecorder(RuntimeEnvironment.getApplication(), null);
        ShadowMediaRecorder shadow = shadowOf(recorder.mediaRecorder);

        assertNotNull(recorder.getSurface());
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, shadow.getState());
        assertEquals(AppConfig.pendingName + "/long_20.mp4", shadow.getOutputPath());
        assertEquals(1920, shadow.getVideoWidth());
        assertEquals(1080, shadow.getVideoHeight());
        assertEquals(120, shadow.getVideoFrameRate());

        File video = new File(shadow.getOutputPath());
        // The file is created by hand so that the later check that it is gone can only pass if
        // release deletes it.
        video.createNewFile();
        recorder.releaseRecorder();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertFalse(video.exists());
    }
}
