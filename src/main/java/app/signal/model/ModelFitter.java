package app.signal.model;

import app.signal.SignalStats;

import java.util.ArrayList;

/**
 * Splits a hydraulic hammer's displacement signal into blows by fitting a step (piecewise-constant)
 * model: the least-squares partition into pieces of at least half a second, with a cost per step
 * that grows with the signal's noise. Each step up starts a blow.
 */
public class ModelFitter {
    /** Cost of one more step, in units of noise variance times the log of the sample count. */
    private static final double STEP_COST = 8;
    /** Least noise spread assumed, in pixels, so that a clean signal is not split at every sample. */
    private static final float MIN_NOISE = 0.1f;

    private int minLength;

    public ModelFitter(int size) {
        minLength = Math.max(2, size / 2);
    }

    /**
     * One segment per blow: from its step up to the next blow's, the last one to the end of the
     * signal. The samples before the first blow are left out.
     */
    public ArrayList<ArrayList<Float>> segment(ArrayList<Float> data) {
        int n = data.size();
        double[] sum = new double[n + 1], squares = new double[n + 1];
        ArrayList<Float> differences = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            sum[i + 1] = sum[i] + data.get(i);
            squares[i + 1] = squares[i] + (double) data.get(i) * data.get(i);
            if (i > 0) {
                differences.add(Math.abs(data.get(i) - data.get(i - 1)));
            }
        }
        float noise = differences.isEmpty() ? MIN_NOISE : Math.max(SignalStats.trimmedMean(differences), MIN_NOISE);
        double stepCost = STEP_COST * noise * noise * Math.log(n);

        // cost[end]: the best fit of data[0, end); start[end]: where its last piece starts.
        double[] cost = new double[n + 1];
        int[] start = new int[n + 1];
        for (int end = 1; end <= n; end++) {
            cost[end] = Double.POSITIVE_INFINITY;
            for (int from = 0; from <= end - minLength; from++) {
                if (from > 0 && from < minLength) {
                    continue;
                }
                int count = end - from;
                double piece = squares[end] - squares[from] - (sum[end] - sum[from]) * (sum[end] - sum[from]) / count;
                double total = (from == 0 ? 0 : cost[from] + stepCost) + piece;
                if (total < cost[end]) {
                    cost[end] = total;
                    start[end] = from;
                }
            }
        }

        ArrayList<Integer> bounds = new ArrayList<>();
        for (int end = n; end > 0 && cost[end] < Double.POSITIVE_INFINITY; end = start[end]) {
            bounds.add(0, start[end]);
        }
        bounds.add(n);

        ArrayList<Integer> blows = new ArrayList<>();
        for (int i = 1; i < bounds.size() - 1; i++) {
            if (mean(sum, bounds.get(i), bounds.get(i + 1)) > mean(sum, bounds.get(i - 1), bounds.get(i))) {
                blows.add(bounds.get(i));
            }
        }
        ArrayList<ArrayList<Float>> segments = new ArrayList<>();
        for (int i = 0; i < blows.size(); i++) {
            int end = i + 1 < blows.size() ? blows.get(i + 1) : n;
            segments.add(new ArrayList<>(data.subList(blows.get(i), end)));
        }
        return segments;
    }

    /**
     * Each segment's settled level: the trimmed mean of its second half, after the blow's swing.
     */
    public ArrayList<Float> estimateLevels(ArrayList<ArrayList<Float>> segments) throws Exception {
        if (segments.size() == 0)
            throw new Exception();

        ArrayList<Float> levels = new ArrayList<>();
        for (ArrayList<Float> segment : segments) {
            levels.add(SignalStats.trimmedMean(segment.subList(segment.size() / 2, segment.size())));
        }
        return levels;
    }

    private static double mean(double[] sum, int from, int to) {
        return (sum[to] - sum[from]) / (to - from);
    }
}
