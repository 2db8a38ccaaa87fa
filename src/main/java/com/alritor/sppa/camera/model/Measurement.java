/*
 * Evaluates one series of cumulative measured values against configured standards. The constructor
 * sets deltaCount from the series size, or to zero when the series is invalid, and then calls
 * buildResult twice. When the series is longer than the standard count in AppConfig.cacheValues,
 * the first call trims it and sets editMode. As a result, rawResult holds the trimmed, re-based
 * series and editedResult holds the full one. Each build derives the step differences, the
 * per-blow average and an OK, WNG or NG verdict, and packs them into a MeasurementResult.
 */
package com.alritor.sppa.camera.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alritor.sppa.camera.util.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Measurement implements Parcelable, Cloneable {

    private static String standAvgKey = "set_stand_avg";
    private static String drivStandCntKey = "driv_stand_cnt";
    String tag = Measurement.class.getName();
    public ArrayList<Float> values;

    public MeasurementResult rawResult;
    public MeasurementResult editedResult;
    /**
     * Switched on by the first trimming build, so the next build keeps the whole series.
     */
    public boolean editMode = false;
    public int deltaCount = 0;

    public int fps;
    public float errorRate;
    public double latitude;
    public double longitude;
    public boolean valid;

    public Measurement(ArrayList<Float> values, ArrayList debugCaptureBmp, float errorRatte, int fps, double latitude, double longitude, boolean valid) {
        this(values, debugCaptureBmp, null, null, errorRatte, fps, latitude, longitude, valid);
    }


    /**
     * Set by computeRate and never cleared, so once the first build sees a negative start, the
     * second build also uses the difference formula.
     */
    private boolean hasNegativeStart;

    public Measurement(ArrayList<Float> values, ArrayList captureBmp, ArrayList rawBmp, ArrayList processedBmp, float errorRatte, int fps, double latitude, double longitude, boolean valid) {
        this.values = values;
        this.latitude = latitude;
        this.longitude = longitude;
        this.valid = valid;
        this.fps = fps;
        this.errorRate = errorRatte;
        Log.d(this.tag, "## DEBUG \uc0dd\uc131\uc790 : ");
        if (valid) {
            // An invalid series gets zero. With a non-negative standard count, this sends
            // buildResult down the untrimmed path and makes computeRate return 0.
            this.deltaCount = values.size();
        } else {
            Log.d(this.tag, "## DEBUG \uc0dd\uc131\uc790 : \uc65c\ud0c0\ub294\uac74\ub370??");
            this.deltaCount = 0;
        }
        this.rawResult = buildResult();
        this.editedResult = buildResult();

    }

    private MeasurementResult buildResult() {
        ArrayList set_data;
        ArrayList set_diff;
        // The key must hold an Integer; a missing entry throws when unboxed.
        int standBlowCnt = ((Integer) AppConfig.cacheValues.get(drivStandCntKey)).intValue();
        Log.d(this.tag, "## DEBUG standBlowCnt : " + standBlowCnt);
        Log.d(this.tag, "## DEBUG deltaCnt : " + this.deltaCount);
        Log.d(this.tag, "## DEBUG \uad00\uc785\ub7c9 \ubc30\uc5f4 : " + this.values);

        if (standBlowCnt < this.deltaCount) {
            Log.d(this.tag, "## DEBUG \ub9e4\ub274\uc5bc\ubaa8\ub4dc \uc9c4\uc785 : " + this.editMode);
            if (!this.editMode) {
                // Keep only the last standBlowCnt values, relative to the value before them.
                this.editMode = true;
                Log.d(this.tag, "## DEBUG \ub9e4\ub274\uc5bc\ubaa8\ub4dc \uc9c4\ud589 : " + this.editMode);
                // Example: values [1, 3, 6, 10, 15] with a standard count of 3 take tmp = 3 and
                // keep [6, 10, 15], re-based to [3, 7, 12] with differences [4, 5]. The check
                // above guarantees the series is longer than the count, so this index is at least
                // zero.
                float tmp = this.values.get((this.values.size() - 1) - standBlowCnt);
                Log.d(this.tag, "## DEBUG \ub9e4\ub274\uc5bc\ubaa8\ub4dc \uc790\ub974\uae30 \uc804 \ubc30\uc5f4 : " + this.values);
                set_data = new ArrayList(this.values.subList(this.values.size() - standBlowCnt, this.values.size()));
                Log.d(this.tag, "## DEBUG \ub9e4\ub274\uc5bc\ubaa8\ub4dc \uc790\ub978 \ud6c4 \ubc30\uc5f4 : " + set_data);
                for (int i = 0; i < set_data.size(); i++) {
                    set_data.set(i, Float.valueOf(((Float) set_data.get(i)).floatValue() - tmp));
                }
                set_diff = computeDiffs(set_data);
                Log.d(this.tag, "## DEBUG \ud3b8\uc9d1\ubcf8 : " + set_data);
            } else {
                set_data = new ArrayList(this.values);
                set_diff = computeDiffs(set_data);
                // The count becomes the actual length, so the average divides by it and evaluate
                // flags WNG_004 when it differs from the standard count.
                standBlowCnt = this.deltaCount;

                Log.d(this.tag, "## DEBUG \uc6d0\ubcf8 \ubc30\uc5f4 : " + set_data);
            }
        } else {
            set_data = new ArrayList(this.values);
            set_diff = computeDiffs(set_data);
            standBlowCnt = this.deltaCount;
        }
        int fps_avg = this.fps;
        float set_avg = computeRate(set_data, standBlowCnt);
        float err_rate = this.errorRate;
        Map<String, String> result_map = evaluate(set_avg, set_data, set_diff, standBlowCnt);
        String result = result_map.get("result");
        String result_detail = result_map.get("detail");
        float set_final = 0.0F;
        // The final value is the last raw reading, neither trimmed nor re-based.
        if (!this.values.isEmpty()) {
            set_final = this.values.get(this.values.size() - 1);
        }
        // Debug mode and normal mode read the id from differently cased keys of configValues.
        if (AppConfig.isDebugMode) {
            return new MeasurementResult(fps_avg, set_avg, err_rate, result, result_detail, set_data, set_diff, ((Integer) AppConfig.configValues.get("id")).intValue(), set_final, standBlowCnt, this.latitude, this.longitude);
        }
        return new MeasurementResult(fps_avg, set_avg, err_rate, result, result_detail, set_data, set_diff, ((Integer) AppConfig.configValues.get("ID")).intValue(), set_final, standBlowCnt, this.latitude, this.longitude);
    }


    private Map<String, String> evaluate(float rate, ArrayList<Float> setData, ArrayList<Float> setDiff, int blowCount) {
        String result = "NG";
        String resultDetail = "";
        Map resultMap = new HashMap();
        // Going through String.valueOf lets the cached standard average be any value whose text
        // parses as a float.
        Float standAvg = Float.parseFloat(String.valueOf(AppConfig.cacheValues.get(standAvgKey)));
        // NG checks come first and end the evaluation. Otherwise every warning that applies is
        // collected, and none at all gives OK_001.
        if (!this.valid) {
            resultDetail = "NG_002";
        } else if (rate > standAvg.floatValue()) {
            resultDetail = "NG_001";
        } else {
            ArrayList<String> warnings = new ArrayList<>();
            // Any number of falling steps adds WNG_001 only once.
            for (Iterator iter = setDiff.iterator(); iter.hasNext(); ) {
                float val = ((Float) iter.next()).floatValue();
                if (val < 0.0F) {
                    warnings.add("WNG_001");
                    break;
                }
            }
            if (setDiff.size() > 0) {
                float last = setDiff.get(setDiff.size() - 1);
                if (last > standAvg.floatValue()) {
                    warnings.add("WNG_002");
                }
            }
            if (setData.size() > 0) {
                float head = setData.get(0);
                if (head < 0.0F) {
                    warnings.add("WNG_003");
                }
            }
            try {
                if (((Integer) AppConfig.cacheValues.get(drivStandCntKey)).intValue() != blowCount) {
                    warnings.add("WNG_004");
                }
            } catch (NumberFormatException e) {
                warnings.add("WNG_004");
            }
            if (warnings.size() > 0) {
                result = "WNG";
                StringBuilder sb = new StringBuilder();
                for (String item : warnings) {
                    sb.append(item);
                    sb.append(",");
                }
                // Drops the trailing comma, so two warnings read WNG_001,WNG_004.
                sb.deleteCharAt(sb.lastIndexOf(","));
                resultDetail = sb.toString();
            } else {
                result = "OK";
                resultDetail = "OK_001";
            }
        }
        resultMap.put("result", result);
        resultMap.put("detail", resultDetail);
        return resultMap;
    }

    // Average per blow, rounded to one decimal.
    private float computeRate(ArrayList<Float> values, int count) {
        float rate = 0.0F;
        int vs = values.size();
        if (vs == 0 || count == 0) {
            return rate;
        }
        if (values.size() > 0 && values.get(0) < 0.0F) {
            this.hasNegativeStart = true;
        }
        // Example: [3, 7, 12] with count 3 gives 12 / 3 = 4.0, while a negative start such as [-2,
        // 3, 7] gives (7 + 2) / 2 = 4.5. Multiplying by ten, rounding and dividing back keeps one
        // decimal.
        if (this.hasNegativeStart) {
            rate = Math.round((values.get(values.size() - 1) - values.get(0)) / (count - 1) * 10.0F) / 10.0F;
        } else {
            rate = Math.round(values.get(values.size() - 1) / count * 10.0F) / 10.0F;
        }
        return rate;
    }

    /**
     * n values yield n - 1 steps, and zero or one value yields an empty list; for example, [3, 7,
     * 12] gives [4, 5].
     */
    private ArrayList<Float> computeDiffs(ArrayList<Float> input) {
        ArrayList output = new ArrayList();
        float prev = 0.0F;
        for (int i = 0; i < input.size(); i++) {
            float cur = input.get(i);
            if (i > 0) {
                output.add(Float.valueOf(cur - prev));
            }
            prev = cur;
        }
        return output;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares the values list and both
        // result objects.
        return super.clone();
    }
}
