/*
 * Runs one of three level-estimation pipelines on a signal and keeps the resulting segments and
 * per-segment levels for the getters. Modes 0 and 1 use SignalSegmenter and call segment,
 * estimateLevels and shiftBaseline in that order, because the baseline shift reads the boundaries
 * that segment stores. Mode 1 also smooths the levels, and any other mode uses ModelFitter.
 * findStableLevel and summarizeSegments are separate helpers over a raw signal or finished
 * segments.
 */
package app.signal;

import app.signal.model.ModelFitter;
import app.signal.segment.SignalSegmenter;

import java.util.ArrayList;

public class SignalAnalyzer {
    private int mode, size;

    /**
     * Both stay null until process runs, and the getters return these same lists.
     */
    private ArrayList<ArrayList<Float>> segments = null;
    private ArrayList<Float> output = null;

    public SignalAnalyzer(int mode, int size) {
        this.mode = mode;
        this.size = size;
    }

    /**
     * Returns {index, value} of the first largest element, so ties keep the earlier index. Because
     * the search starts from {0, 0}, a list with no value above 0 yields index 0 and value 0.
     */
    private Object[] findMax(ArrayList<Float> arr) {
        Object[] res = {0, 0.f};

        for (int i = 0; i < arr.size(); i++) {
            float val = arr.get(i);
            if ((float) res[1] >= val) continue;

            res[0] = i;
            res[1] = val;
        }

        return res;
    }

    public float findStableLevel(ArrayList<Float> arr) {
        ArrayList<Double> stdDevs = new ArrayList<>();

        // Windows are non-overlapping and 60% of size long, and each deviation covers window-1
        // samples. E.g. size 50 and 100 samples give window 30 and starts 0, 30 and 60. When no
        // window fits, index 0 is used.
        int window = (int) (size * 0.6);
        for (int i = 0; i < arr.size() - window; i += window)
            stdDevs.add(SignalStats.stdDev(arr.subList(i, i + window - 1)));

        double minStdDev = Double.MAX_VALUE;
        double indMinStdDev = 0;
        for (int i = 0; i < stdDevs.size(); i++) {
            if (minStdDev <= stdDevs.get(i)) continue;
            minStdDev = stdDevs.get(i);
            indMinStdDev = i;
        }

        // The quietest window is averaged with its end capped at the list size; index 1 with
        // window 30 gives subList(30, 59).
        int end = (int) ((1 + indMinStdDev) * window) - 1;
        return SignalStats.trimmedMean(arr.subList((int) (indMinStdDev) * window, end > arr.size() ? arr.size() : end));
    }

    public ArrayList<Object[]> summarizeSegments(ArrayList<ArrayList<Float>> segments, ArrayList<Float> levels) {
        ArrayList<Object[]> maxPerSegment = new ArrayList<>();
        ArrayList<Object[]> data = new ArrayList<>();

        for (int i = 0; i < segments.size(); i++)
            maxPerSegment.add(findMax(segments.get(i)));

        for (int i = 0; i < segments.size(); i++) {
            // The first segment's step is its peak itself, while later ones measure the peak
            // against the previous segment's level; peak 5.2 after level 3.0 gives step 2.2. Each
            // entry is {peak index, step, peak}.
            float stepVal = (float) maxPerSegment.get(i)[1];
            if (i != 0)
                stepVal = Math.abs((float) maxPerSegment.get(i)[1] - levels.get(i - 1));

            data.add(new Object[]{maxPerSegment.get(i)[0], stepVal, maxPerSegment.get(i)[1]});
        }

        return data;
    }

    /**
     * In modes 0 and 1, a signal with no accepted boundary makes estimateLevels throw after
     * segments has already been replaced.
     */
    public void process(ArrayList<Float> arr) throws Exception {
        if (mode == 0) {
            SignalSegmenter segmenter = new SignalSegmenter(size);
            segments = segmenter.segment(arr);
            output = segmenter.estimateLevels(segments);
            segmenter.shiftBaseline(arr, output);
        } else if (mode == 1) {
            SignalSegmenter segmenter = new SignalSegmenter(size);
            segments = segmenter.segment(arr);
            output = segmenter.estimateLevels(segments);
            segmenter.shiftBaseline(arr, output);
            segmenter.smoothSteps(output);
        }
        else {
            ModelFitter fitter = new ModelFitter(size);
            segments = fitter.segment(arr);
            output = fitter.estimateLevels(segments);
        }
    }

    public ArrayList<Float> getOutput() {
        return output;
    }

    public ArrayList<ArrayList<Float>> getSegments() {
        return segments;
    }
}
