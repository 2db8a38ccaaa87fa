/*
 * Turns queued camera frames into measured values on its own thread. run polls bitmaps from the
 * shared queue. processFrame converts each bitmap to luminance, stretches its contrast into a byte
 * buffer and passes that to DeltaAnalyzer. It then stores a valid value in both the shared list
 * and the time-keyed map, or hands an error or noise image to ErrorImageSaver. setRegion must be
 * called before frames arrive, because it allocates the working buffers, which are reused for
 * every frame.
 */
package com.alritor.sppa.camera.measure;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.vision.core.DeltaAnalyzer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;

public class FrameProcessor extends Thread {
    private Queue<Bitmap> bitmapQueue;
    private DeltaAnalyzer analyzer;
    private int frameWidth;
    private int frameHeight;
    private ErrorImageSaver errorSaver;
    private Map<Long, Float> valueByTime;
    private ArrayList<Float> valueList;
    private int[] histogram;
    private byte[] outputBytes;
    private int[] cumulativeHistogram;
    private int[] pixels;
    private int[] grayValues;

    public FrameProcessor(long id, Queue<Bitmap> queue, DeltaAnalyzer analyzer, ErrorImageSaver errorSaver, Map<Long, Float> valueByTime, ArrayList<Float> valueList) {
        new SimpleDateFormat("mm:ss");
        this.bitmapQueue = queue;
        this.analyzer = analyzer;
        this.errorSaver = errorSaver;
        this.valueByTime = valueByTime;
        this.valueList = valueList;
    }

    private boolean processFrame(Bitmap frame, long now) {
        try {
            ArrayList datas = new ArrayList();
            toGrayscale(frame, this.histogram, this.cumulativeHistogram, this.pixels, this.grayValues, this.outputBytes);
            // toGrayscale adds counts into the histograms, so they are zeroed after each frame;
            // without this, counts would pile up across frames.
            clearHistograms();
            // The pixels have already been copied out, so the bitmap can be released here.
            frame.recycle();

            // First element is the measured value, or Float.MIN_VALUE (error) / Float.MAX_VALUE (noise);
            // the second element is the image handed to the error saver.
            datas = this.analyzer.analyze(this.outputBytes, this.frameWidth, this.frameHeight);
            float value;
            if (((Float) datas.get(0)).floatValue() == Float.MIN_VALUE) {
                System.out.println("*** \uc5d0\ub7ec \ubc1c\uc0dd" + now);
                this.errorSaver.enqueue(datas.get(1), now, false);
            } else if (((Float) datas.get(0)).floatValue() == Float.MAX_VALUE) {
                System.out.println("*** \uc5d0\ub7ec \ub178\uc774\uc988" + now);
                this.errorSaver.enqueue(datas.get(1), now, true);
            } else {
                // The list lock is taken inside the map lock, so a value is added to both
                // collections during one hold of the map's monitor.
                synchronized (this.valueByTime) {
                    value = (Float) datas.get(0);
                    synchronized (this.valueList) {
                        this.valueList.add(value);
                    }
                    this.valueByTime.put(now, value);
                    datas.set(0, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns true even when an exception was caught.
        return true;
    }

    // Stretches the gray levels between the lower and upper percentiles (thre %) over 0..255.
    public void mapToBytes(byte[] output, int[] grays, int[] histogram, int thre, int cols, int rows, int[] cumulativeHistogram) {
        // Turns per-level counts into running totals, so entry k is the number of pixels at or
        // below level k.
        cumulativeHistogram[0] = histogram[0];
        for (int cumAmt = 1; cumAmt < histogram.length; cumAmt++) {
            cumulativeHistogram[cumAmt] = (cumulativeHistogram[(cumAmt - 1)] + histogram[cumAmt]);
        }
        // Example: for a 100 by 50 region and thre 1, the targets are 50 and 4950 pixels.
        int grayAmtLower = cols * rows * thre / 100;
        int grayAmtUpper = cols * rows * (100 - thre) / 100;

        // A hit at index k gives k - 1. A miss gives the insertion point, which is the first level
        // whose running total exceeds the target. So i and j land near the lower and upper
        // percentile levels.
        int i = Math.abs(Arrays.binarySearch(cumulativeHistogram, grayAmtLower)) - 1;
        int j = Math.abs(Arrays.binarySearch(cumulativeHistogram, grayAmtUpper)) - 1;
        float hist = 255.0F / (j - i);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int index = r * cols + c;

                int inputVal = grays[index];
                // Example: i 12 and j 200 give a scale of 255/188, about 1.356. Gray 100 maps to
                // (88 * 1.356 + 0.5) = 119, gray 5 maps to 0, and gray 220 is capped at 255.
                output[index] = ((byte) Math.min((int) (Math.max(inputVal - i, 0) * hist + 0.5F) + 0, 255));
            }
        }
    }

    public void clearHistograms() {
        Arrays.fill(this.histogram, 0);
        Arrays.fill(this.cumulativeHistogram, 0);
    }


    public void toGrayscale(Bitmap bitmap, int[] histogram, int[] cumulativeHistogram, int[] pixels, int[] grayValues, byte[] out) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;

        // pixels must hold width times height ints, so the bitmap must match the size given to
        // setRegion.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int index = 0; index < size; index++) {
            // (R + 2G + B) / 4
            int revLevel = pixels[index] >> 16 & 0xFF;
            // Shifting by 7 and masking with 0x1FE yields twice the green level. Example:
            // 0xFF4080C0 gives (64 + 256 + 192) / 4 = 128. The maximum is 255, which fits the
            // 256-entry histogram.
            int greenLevel = pixels[index] >> 7 & 0x1FE;
            int blueLevel = pixels[index] & 0xFF;
            int luminance = (revLevel + greenLevel + blueLevel) / 4;
            histogram[luminance] += 1;
            grayValues[index] = luminance;
        }
        mapToBytes(out, grayValues, histogram, 1, width, height, cumulativeHistogram);
    }

    public void setRegion(Rect region) {
        // abs keeps the size positive even if the rectangle's corners are reversed.
        this.frameWidth = Math.abs(region.right - region.left);
        this.frameHeight = Math.abs(region.top - region.bottom);
        this.errorSaver.setFrameSize(this.frameWidth, this.frameHeight);

        this.histogram = new int[256];
        this.cumulativeHistogram = new int[256];
        this.pixels = new int[Math.abs(region.right - region.left) * Math.abs(region.top - region.bottom)];
        this.grayValues = new int[Math.abs(region.right - region.left) * Math.abs(region.top - region.bottom)];
        this.outputBytes = new byte[Math.abs(region.right - region.left) * Math.abs(region.top - region.bottom)];
    }


    public void run() {
        super.run();
        while (!isInterrupted()) {
            try {
                Bitmap b = null;
                synchronized (this.bitmapQueue) {
                    if (!this.bitmapQueue.isEmpty()) {
                        b = (Bitmap) this.bitmapQueue.poll();
                    }
                }
                if (b != null) {
                    processFrame(b,  System.currentTimeMillis());
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
