/*
 * Carries one evaluated measurement and flattens it into a map keyed by snake_case names through
 * toMap.
 */
package com.alritor.sppa.camera.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MeasurementResult {

    /**
     * No constructor argument sets this, so toMap always reports 0.
     */
    int drivId = 0;
    int fps;
    float setAvg;
    float errorRate;
    String result;
    String resultDetail;
    ArrayList<Float> setData;
    ArrayList<Float> setDataDiff;
    int hammId;
    float setFinal;
    int drivCnt;
    double lat;
    double lon;

    /**
     * The lists are stored as given, not copied, so later changes to them show up here.
     */
    MeasurementResult(int Fps, float SetAvg, float ErrorRate, String Result, String ResultDetail, ArrayList<Float> SetData, ArrayList<Float> SetDataDiff, int HammId, float SetFinal, int DrivCnt, double Lat, double Lon) {
        this.fps = Fps;
        this.setAvg = SetAvg;
        this.errorRate = ErrorRate;
        this.result = Result;
        this.resultDetail = ResultDetail;
        this.setData = SetData;
        this.setDataDiff = SetDataDiff;
        this.hammId = HammId;
        this.setFinal = SetFinal;
        this.drivCnt = DrivCnt;

        this.lat = Lat;
        this.lon = Lon;
    }

    /**
     * Primitive fields are boxed into Integer, Float or Double according to their declared types.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("driv_id", this.drivId);
        result.put("fps", this.fps);
        result.put("set_avg", this.setAvg);
        result.put("error_rate", this.errorRate);
        result.put("result", this.result);
        result.put("result_detail", this.resultDetail);
        // The map holds the same list objects, not copies.
        result.put("set_data", this.setData);
        result.put("set_data_diff", this.setDataDiff);
        result.put("hamm_id", this.hammId);
        result.put("set_final", this.setFinal);
        result.put("driv_cnt", this.drivCnt);
        result.put("lat", this.lat);
        result.put("lon", this.lon);
        // The error rate is written under two keys, error_rate and err_rate.
        result.put("err_rate", this.errorRate);
        return result;
    }
}
