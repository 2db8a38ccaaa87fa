/*
 * Static statistics shared by the segmenters: a middle-band mean, a population standard deviation,
 * detection and ranking of sample-to-sample jumps, and pruning of boundary positions.
 * findSplitIndex fills the caller's peak list and sorts it with sortByMagnitude, so the index it
 * returns refers to that sorted order.
 */
package app.signal;

import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SignalStats {

    /**
     * Averages the sorted copy over ranks in [30%, 70%) of the count, so 10 values use ranks 3 to
     * 6 and the input order is untouched. Lists of 0 or 1 values leave no rank, and the division
     * becomes 0f/0, which is NaN.
     */
    public static float trimmedMean(List<Float> segment) {
        List<Float> s = new ArrayList<>();
        s.addAll(segment);
        Collections.sort(s);

        int lowThreshold = (int) (s.size() * .3),
                highThreshold = (int) (s.size() * .7);

        float sum = 0f;
        int trimmedSize = 0;
        for(int i = lowThreshold; i < highThreshold; i++)
        {
            sum += s.get(i);
            trimmedSize++;
        }

        return (float) GeometryUtil.round(sum / trimmedSize, 1);
    }

    /**
     * Every adjacent difference above threshold is appended to peaks as {index, magnitude}. After
     * a descending sort, the result is the position of the first peak below their mean, or 0 if
     * there is none. Differences 3, 1 and 2 give mean 2, order 3, 2, 1 and result 2.
     */
    public static int findSplitIndex(ArrayList<Float> data, ArrayList<float[]> peaks, float threshold) {
        int indexLastPeak = 0;
        float sort_sum = 0;

        for (int i = 0; i < data.size() - 1; i++) {
            float[] peak = new float[2];
            float current = data.get(i);
            float next = data.get(i + 1);
            peak[0] = i;
            peak[1] = Math.abs(current - next);

            if (peak[1] > threshold) {
                peaks.add(peak);
                sort_sum += peak[1];
            }
        }

        float sort_mean = sort_sum / peaks.size();
        sortByMagnitude(peaks);

        for (int i = 0; i < peaks.size(); i++) {
            float current_sort = peaks.get(i)[1];
            if (current_sort < sort_mean) {
                indexLastPeak = i;
                break;
            }
        }

        return indexLastPeak;
    }

    /**
     * Mutates the list in place. In list order it keeps the first of any values within 10 of each
     * other, then drops values above size minus half of width; size 1000 and width 100 drop
     * anything above 950.
     */
    public static void pruneValues(ArrayList<Float> values, int size, int width) {
        // Filter duplicates
        float dupThresh = 10;
        for (int i = 0; i < values.size() - 1; i++)
        {
            float v_i = values.get(i);
            for (int j = i + 1; j < values.size(); j++)
            {
                if (Math.abs(values.get(j) - v_i) < dupThresh)
                {
                    values.remove(j);
                    j--;
                }
            }
        }

        // Filter values too close to the end of the signal
        for (int i = 0; i < values.size(); i++) {
            float lastValue = values.get(i);
            if (size - width / 2f < lastValue) {
                values.remove(lastValue);
                i--;
            }
        }
    }

    /**
     * Population standard deviation, dividing by n; an empty list gives NaN.
     */
    public static double stdDev(List<Float> segment)
    {
        double mean = 0;

        for (int i = 0; i < segment.size(); i++)
        {
            mean += segment.get(i);
        }
        mean /= segment.size();

        double stdDev = 0;
        for (int i = 0; i < segment.size(); i++)
        {
            stdDev += Math.pow(mean - segment.get(i), 2);
        }

        stdDev /= segment.size();
        stdDev = Math.sqrt(stdDev);

        return stdDev;
    }

    /**
     * Sorts in place with the largest magnitude first.
     */
    public static void sortByMagnitude(ArrayList<float[]> peaks)
    {
        Collections.sort(peaks, new Comparator<float[]>() {
            @Override
            public int compare(float[] s1, float[] s2) {
                if (s1[1] > s2[1]) {
                    return -1;
                }
                if (s1[1] < s2[1]) {
                    return 1;
                }
                else
                    return 0;
            }
        });
    }
}
