/*
 * Sets up a MediaRecorder that takes video from a persistent input surface and writes an MP4 named
 * by AppConfig.sizeLabel under AppConfig.pendingName. The constructor creates the surface and
 * prepares the recorder at once, so getSurface can be given to a camera session as a target.
 * releaseRecorder resets and releases the recorder, then deletes that same output file if it
 * exists.
 */
package com.alritor.sppa.camera.recording;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.view.Surface;

import com.alritor.sppa.camera.controller.ControllerListener;
import com.alritor.sppa.camera.util.AppConfig;

import java.io.File;
import java.io.IOException;

public class ScreenRecorder {

    public Surface inputSurface;

    MediaRecorder mediaRecorder;

    /**
     * Video bit rate in bits per second, which is 10 Mbit/s.
     */
    private static int bitRate = 10000000;

    public ScreenRecorder(Context context, ControllerListener callback) {
        inputSurface = createInputSurface();
    }

    /**
     * MediaRecorder needs the sources set before the output format, and the format set before the
     * encoders and the video size, so the order of these calls matters.
     */
    private MediaRecorder createRecorder(Surface surface) {
        MediaRecorder mediaRecorder = new MediaRecorder();
        String outputFileName = AppConfig.sizeLabel;
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // A pendingName of "/dir" and a sizeLabel of "L" give "/dir/L.mp4".
        mediaRecorder.setOutputFile(AppConfig.pendingName + "/" + outputFileName
                + "" + ".mp4");

        System.out.println(">>>>>>Const.DIR_PROJECT_AREA_PATH : " + AppConfig.pendingName);

        mediaRecorder.setVideoEncodingBitRate(bitRate);
        mediaRecorder.setVideoFrameRate(120);
        mediaRecorder.setOrientationHint(90);
        // The width argument is pictureHeight, the same order the high-speed size check in the
        // camera controller uses.
        mediaRecorder.setVideoSize(AppConfig.pictureHeight, AppConfig.pictureWidth);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setInputSurface(surface);
        return mediaRecorder;
    }

    private Surface createInputSurface() {
        // A persistent surface exists apart from any one recorder and is attached through
        // setInputSurface.
        Surface surface = MediaCodec.createPersistentInputSurface();
        mediaRecorder = createRecorder(surface);
        try {
            // A failed prepare is only printed, and the surface is still returned.
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return surface;
    }

    public Surface getSurface() {
        return inputSurface;
    }

    public void releaseRecorder() {
        try {
            mediaRecorder.reset();
            mediaRecorder.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The path is built the same way as in createRecorder, so this deletes the file this
        // recorder wrote to.
        File file = new File(AppConfig.pendingName + "/" + AppConfig.sizeLabel + ".mp4");
        if (file.exists()) {
            file.delete();
        }
    }

}
