/*
 * Splits a signal into segments at large sample-to-sample jumps, estimates a flat level for each
 * segment and then adjusts those levels. segment detects and filters jump positions and builds
 * segments from them. estimateLevels averages a quiet window near each segment's end, and
 * shiftBaseline and smoothSteps correct the level list in place. All settings and the boundary
 * list are static, so each construction overwrites them for every instance, and shiftBaseline
 * depends on the boundaries left by the latest segment call.
 */
package app.signal.segment;

import app.signal.SignalStats;
import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignalSegmenter {
    /**
     * Set from the constructor's size: width and span bound the neighbourhood checked around a
     * peak, and halfWidth sizes the level windows.
     */
    private static int span, width, halfWidth;
    /**
     * Number of samples before the first boundary that shiftBaseline averages.
     */
    private static int margin = 30;
    /**
     * Holds the sorted, pruned boundary list from segment; shiftBaseline reads its first entry,
     * which is the earliest boundary.
     */
    private static ArrayList<Float> lastBoundaries = new ArrayList<>();

    public SignalSegmenter(int size) {
        span = size;
        width = size;
        halfWidth = size / 2;
    }

    // Searches a reversed copy of the signal for the first window with a small deviation
    private Float estimateLevel(ArrayList<Float> signal, int windowWidth) {
        ArrayList<Double> stdDevs = new ArrayList<>();

        List<Float> reversed = new ArrayList<>(signal);
        Collections.reverse(reversed);
        for (int i = 0; i < reversed.size() - windowWidth; i++)
            stdDevs.add(SignalStats.stdDev(reversed.subList(i, i + windowWidth - 1)));

        // Windows slide one sample at a time over the reversed signal, so index 0 ends at the
        // segment's last sample. The first window with deviation below 0.7 wins, and when none
        // qualifies index 0 is kept.
        double beginStraightLine = 0;
        for (int i = 0; i < stdDevs.size(); i++) {
            double stdDev = stdDevs.get(i);
            if (0.7 > stdDev) {
                beginStraightLine = i;
                break;
            }
        }

        // The averaged window spans windowWidth-1 samples, matching the span used for the
        // deviations.
        float mean = SignalStats.trimmedMean(reversed.subList((int) beginStraightLine, (int) (beginStraightLine + windowWidth - 1)));
        return mean;
    }

    private ArrayList<ArrayList<Float>> buildSegments(ArrayList<Float> data, ArrayList<Float> values) {
        ArrayList<ArrayList<Float>> segments = new ArrayList<>();

        int startIndex, endIndex;
        float totalDiffs = 0;

        for (int i = 0; i < values.size(); i++) {
            // A segment runs from 10 samples before its boundary, clamped at 0, to 10 before the
            // next boundary. The last segment takes the mean length of the earlier ones, or runs
            // to the end when it is the only one. E.g. boundaries 100, 300 and 520 give [90,290),
            // [290,510) and then [510,720), capped at the data size.
            if (GeometryUtil.toIndex(values.get(i)) - 10 > 0) startIndex = GeometryUtil.toIndex(values.get(i)) - 10;
            else startIndex = 0;

            if (i < values.size() - 1) {
                // Unlike startIndex, this truncates the raw position. The lengths accumulate so
                // that the last segment can use their mean.
                endIndex = (int) (values.get(i + 1) - 10f);
                totalDiffs += endIndex - startIndex;
            }

            else {
                endIndex = i > 0 ? (int) (startIndex + totalDiffs / i) : data.size();
                if (endIndex > data.size())
                    endIndex = data.size();
            }

            List<Float> sublist = data.subList(startIndex, endIndex);
            ArrayList<Float> al = new ArrayList<>(sublist.size());
            al.addAll(sublist);
            segments.add(al);
        }

        return segments;
    }

    /**
     * A peak is accepted only when no accepted peak and no candidate to its left fall inside (pos
     * - 1.2*width, pos + 1.2*span), clamped to [0, size]. It also needs some candidate to its
     * right in that range whose magnitude differs by more than 1. With width and span 100 and a
     * peak at 500, the range is (380, 620). The peak itself falls on neither side.
     */
    private boolean isValidPeak(ArrayList<float[]> peaks, int indexLastPeak, int indexPeak, int size, ArrayList<Float> crossCorrelatedPeaks) {
        float peakPos = peaks.get(indexPeak)[0];
        float peakStep = peaks.get(indexPeak)[1];
        float lBound = peakPos - width * 1.2f > 0 ? peakPos - width * 1.2f : 0;
        float rBound = peakPos + span * 1.2f < size ? peakPos + span * 1.2f : size;

        // Cross-correlated peaks
        for (int i_t = 0; i_t < crossCorrelatedPeaks.size(); i_t++)
        {
            float v_t = crossCorrelatedPeaks.get(i_t);

            if (v_t > lBound && rBound > v_t)
                return false;
        }

        boolean neighboursCorrect = false;

        // Candidates are the first indexLastPeak+1 entries of the magnitude-sorted list, so a left
        // neighbour rejects the peak even when that neighbour is smaller.
        for (int i = 0; i < indexLastPeak + 1; i++) {
            float localPosNeighbor = peaks.get(i)[0];
            float localStepNeighbor = peaks.get(i)[1];
            if (localPosNeighbor > lBound && localPosNeighbor < peakPos)
                return false;

            if (localPosNeighbor > peakPos && localPosNeighbor < rBound)
                if (Math.abs(peakStep - localStepNeighbor) > 1)
                    neighboursCorrect = true;
        }

        return neighboursCorrect;
    }

    /**
     * Walks the levels in order and removes drops. A negative first level lifts every level by its
     * magnitude. An interior level below its predecessor becomes the mean of its neighbours when
     * the next level is 0 to 2.4 above the previous one; any larger or negative gap stops the
     * walk. E.g. 1, 3, 2.5, 4 becomes 1, 3, 3.5, 4.
     */
    public void smoothSteps(ArrayList<Float> data) {
        boolean greatestLevelUsed = false;

        for (int i = 0; i < data.size() && !greatestLevelUsed; i++) {
            float valLevel = data.get(i);

            if (i == 0) {
                if (valLevel < 0)
                {
                    for (int a = 0; a < data.size(); a++)
                    {
                        data.set(a, data.get(a) + Math.abs(valLevel));
                    }
                }
                continue;
            }

            if (i == data.size() - 1)
            {
                if (valLevel - data.get(i - 1) < 0)
                {
                    // The summed differences telescope to data[size-2] - data[0], averaged over
                    // size-2 steps. A dropping last level becomes the previous level plus that
                    // mean when the mean lies within [0, 1.2]. With two levels the count is 0, the
                    // mean is NaN and nothing changes.
                    float totalSmooth = 0;
                    int count = 0;
                    for (int a = 1; a < data.size() - 1; a++) {
                        totalSmooth += (data.get(a) - data.get(a - 1));
                        count++;
                    }

                    totalSmooth = totalSmooth / count;
                    if (totalSmooth >= 0 && totalSmooth <= 1.2f)
                        data.set(i, totalSmooth + data.get(i - 1));
                }
                continue;
            }

            if (valLevel - data.get(i - 1) < 0)
            {
                float diff = data.get(i + 1) - data.get(i - 1);

                if (diff >= 0 && diff <= 2.4f)
                {
                    data.set(i, (data.get(i + 1) + data.get(i - 1)) / 2f);
                }
                else greatestLevelUsed = true;
            }

        }
    }

    /**
     * Takes the trimmed mean of up to margin samples just before the first boundary and compares
     * it with the first level. If that level is at most 0.5 and the mean is negative, every level
     * rises by |mean|; if the level exceeds 2 and the mean is positive, every level drops by it.
     * Levels in between are left alone. A boundary at 100 averages data[70, 100), and at least one
     * boundary from segment is required.
     */
    public void shiftBaseline(ArrayList<Float> data, ArrayList<Float> levels) {
        float firstLevel = levels.get(0);

        if (firstLevel <= 0.5) {
            float lastBoundary = lastBoundaries.get(0);

            int endPos = (int) (lastBoundary - margin);
            endPos = endPos < 0 ? 0 : endPos;

            float mean = SignalStats.trimmedMean(data.subList(endPos, (int) lastBoundary));

            if (mean < 0)
            {
                for (int i = 0; i < levels.size(); i++) {
                    float shifted = levels.get(i) + Math.abs(mean);
                    levels.set(i, shifted);
                }
            }
        } else if (firstLevel > 2f) {
            float lastBoundary = lastBoundaries.get(0);

            int endPos = (int) (lastBoundary - margin);
            endPos = endPos < 0 ? 0 : endPos;

            float mean = SignalStats.trimmedMean(data.subList(endPos, (int) lastBoundary));

            if (mean > 0)
            {
                for (int i = 0; i < levels.size(); i++) {
                    float shifted = levels.get(i) - Math.abs(mean);
                    levels.set(i, shifted);
                }
            }
        }
    }

    /**
     * Each segment's window is halfWidth plus the remainder spread over its whole halfWidth parts;
     * halfWidth 25 and 60 samples give 2 parts and 25 + 10/2 = 30. Segments shorter than halfWidth
     * use 10. An empty segment list throws, so process stops before shiftBaseline reads an empty
     * boundary list.
     */
    public ArrayList<Float> estimateLevels(ArrayList<ArrayList<Float>> segments) throws Exception {
        ArrayList<Float> levels = new ArrayList<>();

        if (segments.size() == 0)
            throw new Exception();

        for (int i = 0; i < segments.size(); i++) {
            int parts = (segments.get(i).size() / halfWidth);
            int windowWidth = parts == 0 ? 10 : halfWidth + (segments.get(i).size() % halfWidth)/parts;

            float level = estimateLevel(segments.get(i), windowWidth);
            levels.add(level);
        }

        if (levels.size() == 0)
            throw new Exception();

        return levels;
    }

    public ArrayList<ArrayList<Float>> segment(ArrayList<Float> data) {
        ArrayList<float[]> peaks = new ArrayList<>();
        ArrayList<Float> crossCorrelatedPeaks = new ArrayList<>();

        // Jumps above 0.5 are recorded, and peaks comes back sorted largest first. Only entries up
        // to the returned index are tried, larger ones first, so stronger jumps claim their
        // neighbourhood before weaker ones.
        int indexLastPeak = SignalStats.findSplitIndex(data, peaks, .5f);

        for (int i = 0; i < indexLastPeak + 1; i++) {
            if (isValidPeak(peaks, indexLastPeak, i, data.size(), crossCorrelatedPeaks))
                crossCorrelatedPeaks.add((float) peaks.get(i)[0]);
        }

        // Sorting puts the boundaries in signal order, which pruneValues' keep-the-first rule and
        // buildSegments' consecutive spans rely on.
        Collections.sort(crossCorrelatedPeaks);

        SignalStats.pruneValues(crossCorrelatedPeaks, data.size(), width);
        lastBoundaries = crossCorrelatedPeaks;

        return buildSegments(data, crossCorrelatedPeaks);
    }

}
