/*
 * Saves grayscale frames flagged as errors to PNG files on a background thread. Other threads hand
 * frames to enqueue, which throttles non-noise errors and pushes each frame, then its timestamp,
 * onto a queue locked on itself. run takes both entries under the same lock, expands each byte
 * into an opaque gray pixel and writes a file named after the timestamp. setFrameSize must be
 * called before the first frame is written, because the pixel buffer size comes from it.
 */
package com.alritor.sppa.camera.measure;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.alritor.sppa.camera.util.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Queue;

public class ErrorImageSaver extends Thread {

    private Context context;
    /**
     * Entries alternate: the frame bytes first, then their Long timestamp.
     */
    private Queue<Object> pending;
    /**
     * Zero means nothing has been queued yet, which lets the first error through.
     */
    private long lastSaveTime = 0L;

    SimpleDateFormat dateFormat;
    private String saveDir;
    private int width;
    private int height;
    private int errorCount;

    public ErrorImageSaver(Activity activity, Context context) {
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        this.context = context;
        this.pending = new LinkedList();
        this.saveDir = this.context.getDataDir() + "/" + AppConfig.imagesDir;
        File mediaStorageDir = new File(this.context.getDataDir(), AppConfig.imagesDir);
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
    }

    // Non-noise errors are queued at most once every 5 seconds.
    public boolean enqueue(Object greySignData, long now, boolean noise) {
        long now1 = System.currentTimeMillis();
        this.errorCount++;
        // Example: after an accepted error at 1000 ms, a non-noise error at 4000 ms is dropped
        // (3000 is not over 5000) and one at 6500 ms is queued. errorCount still counts the
        // dropped one, and the throttle uses the wall clock rather than the now argument.
        if (noise || now1 - this.lastSaveTime > 5000L || this.lastSaveTime == 0L) {

            this.lastSaveTime = now1;
            synchronized (this.pending) {
                this.pending.add(greySignData);
                this.pending.add(now);
            }

            return true;
        }
        return false;
    }

    public int getErrorCount() {
        return this.errorCount;
    }

    public void setFrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void run() {
        super.run();
        while (!isInterrupted()) {
            byte[] bytes;
            long errTime;
            synchronized (this.pending) {
                if (this.pending.isEmpty()) {
                    continue;
                }
                // Both polls happen inside one lock, so a frame is never separated from its
                // timestamp.
                bytes = (byte[]) this.pending.poll();
                errTime = ((Long) this.pending.poll()).longValue();
            }
            // The file name uses the timestamp passed to enqueue, not the time of writing.
            String timestamp = this.dateFormat.format(errTime);

            if (bytes != null) {
                FileOutputStream fOut = null;
                try {
                    System.out.println("*** \uc5d0\ub7ec \uc800\uc7a5" + timestamp);
                    fOut = new FileOutputStream(this.saveDir + "/error_" + timestamp + ".png");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // The frame must hold at least width times height bytes.
                int[] p = new int[this.width * this.height];
                for (int index = 0; index < p.length; index++) {
                    int gray = bytes[index] & 0xFF;
                    // Example: gray 0x80 becomes 0xFF808080, fully opaque.
                    p[index] = (0xFF000000 | gray << 16 | gray << 8 | gray);
                }

                Bitmap imgDataBMP = Bitmap.createBitmap(p, this.width, this.height, Bitmap.Config.ARGB_8888);
                imgDataBMP.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                try {
                    imgDataBMP.recycle();
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
