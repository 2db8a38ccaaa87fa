package app.vision.core;

import android.graphics.Bitmap;

import app.image.BitmapConverter;
import app.model.FeaturePoint;

import java.util.ArrayList;

/**
 * Measures how far the pile has moved along its length since the reference check. The reference
 * is the marker region's row profile (the mean luminance of each row), averaged over the frames
 * that all agree. A frame's displacement is the shift of its own row profile that best matches
 * the reference by normalised cross-correlation, refined to a fraction of a pixel on the peak.
 * The shift is positive downward. analyze keeps no per-call state, so workers may share one
 * analyzer.
 */
public class DeltaAnalyzer {
    /** Least spread of the reference profile, in raw grey levels, that gives a usable reference. */
    private static final double MIN_REFERENCE_CONTRAST = 4;
    /** Least spread of a contrast-stretched frame's profile that counts as a signal. */
    private static final double MIN_FRAME_CONTRAST = 10;
    /** Least correlation at which a frame shows the reference. */
    private static final double MIN_MATCH = 0.6;
    /** Least correlation, and largest shift in pixels, at which the reference frames agree. */
    private static final double MIN_AGREEMENT = 0.9;
    private static final double MAX_DRIFT = 1;

    private double[] reference;

    public DeltaAnalyzer() {
    }

    /**
     * region[0] is the top-left corner and region[1] the width and height, in the frames' pixels.
     * Returns false when the region is missing or leaves a frame, when it has no contrast, or when
     * a frame does not match the others or has moved.
     */
    public boolean findCommonPoints(ArrayList<Bitmap> frames, FeaturePoint[] region) {
        if (frames.isEmpty() || region == null || region[0] == null || region[1] == null) {
            return false;
        }
        int left = (int) region[0].x, top = (int) region[0].y;
        int width = (int) region[1].x, height = (int) region[1].y;

        BitmapConverter converter = new BitmapConverter();
        double[][] profiles = new double[frames.size()][];
        double[] mean = new double[height];
        for (int i = 0; i < profiles.length; i++) {
            Bitmap frame = frames.get(i);
            if (left < 0 || top < 0 || width < 2 || height < 2
                    || left + width > frame.getWidth() || top + height > frame.getHeight()) {
                return false;
            }
            Bitmap crop = Bitmap.createBitmap(frame, left, top, width, height);
            profiles[i] = rowProfile(converter.toBytes(crop), width, height);
            crop.recycle();
            for (int y = 0; y < height; y++) {
                mean[y] += profiles[i][y] / profiles.length;
            }
        }
        if (spread(mean) < MIN_REFERENCE_CONTRAST) {
            return false;
        }
        for (double[] profile : profiles) {
            double[] match = bestShift(profile, mean, -2, 2);
            if (match[1] < MIN_AGREEMENT || Math.abs(match[0]) > MAX_DRIFT) {
                return false;
            }
        }
        reference = mean;
        return true;
    }

    /**
     * Element 0 is the displacement in pixels, Float.MIN_VALUE when the reference is not found in
     * the frame, or Float.MAX_VALUE when the frame is flat. Element 1 is a copy of the frame.
     */
    public ArrayList analyze(byte[] gray, int width, int height) {
        ArrayList<Object> result = new ArrayList<>();
        double[] profile = rowProfile(gray, width, height);
        float value;
        if (spread(profile) < MIN_FRAME_CONTRAST) {
            value = Float.MAX_VALUE;
        } else {
            double[] match = bestShift(profile, reference, -height / 4, height / 2);
            value = match[1] < MIN_MATCH ? Float.MIN_VALUE : (float) match[0];
        }
        result.add(value);
        result.add(gray.clone());
        return result;
    }

    /**
     * Frames per second, rounded.
     */
    public int computeScore(long elapsedMillis, int frameCount) {
        return Math.round(frameCount * 1000f / elapsedMillis);
    }

    private static double[] rowProfile(byte[] gray, int width, int height) {
        double[] profile = new double[height];
        for (int y = 0; y < height; y++) {
            long sum = 0;
            for (int x = 0; x < width; x++) {
                sum += gray[y * width + x] & 0xFF;
            }
            profile[y] = sum / (double) width;
        }
        return profile;
    }

    private static double spread(double[] values) {
        double mean = 0, squares = 0;
        for (double value : values) {
            mean += value / values.length;
        }
        for (double value : values) {
            squares += (value - mean) * (value - mean);
        }
        return Math.sqrt(squares / values.length);
    }

    /**
     * The shift d in [minShift, maxShift] for which profile[y] best matches reference[y - d],
     * with the parabola through the peak and its neighbours: {shift, correlation}.
     */
    private static double[] bestShift(double[] profile, double[] reference, int minShift, int maxShift) {
        double[] scores = new double[maxShift - minShift + 1];
        int best = 0;
        for (int i = 0; i < scores.length; i++) {
            scores[i] = correlation(profile, reference, minShift + i);
            if (scores[i] > scores[best]) {
                best = i;
            }
        }
        double offset = 0;
        if (best > 0 && best < scores.length - 1) {
            double curvature = scores[best - 1] - 2 * scores[best] + scores[best + 1];
            if (curvature < 0) {
                offset = 0.5 * (scores[best - 1] - scores[best + 1]) / curvature;
            }
        }
        return new double[]{minShift + best + offset, scores[best]};
    }

    private static double correlation(double[] profile, double[] reference, int shift) {
        int from = Math.max(0, shift), to = Math.min(profile.length, reference.length + shift);
        int count = to - from;
        if (count < reference.length / 2) {
            return -1;
        }
        double meanP = 0, meanR = 0;
        for (int y = from; y < to; y++) {
            meanP += profile[y];
            meanR += reference[y - shift];
        }
        meanP /= count;
        meanR /= count;
        double cross = 0, varP = 0, varR = 0;
        for (int y = from; y < to; y++) {
            double p = profile[y] - meanP, r = reference[y - shift] - meanR;
            cross += p * r;
            varP += p * p;
            varR += r * r;
        }
        return varP == 0 || varR == 0 ? 0 : cross / Math.sqrt(varP * varR);
    }
}
