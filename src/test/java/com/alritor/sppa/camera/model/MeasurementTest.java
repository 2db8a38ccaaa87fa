/*
 * Checks how a measurement built from a series of blow values is judged into result codes, and how
 * a series longer than the configured count is cut down for the raw result while the edited result
 * keeps every value. setUp fixes the configuration and cache values the evaluation reads, so each
 * test starts from the same limits.
 */
package com.alritor.sppa.camera.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alritor.sppa.camera.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {

    @Before
    public void setUp() {
        AppConfig.isDebugMode = false;
        AppConfig.configValues = Map.of("ID", 2);
        // With these values a series of exactly three readings is judged as it is, while five
        // readings put the measurement into edit mode.
        AppConfig.cacheValues = Map.of("driv_stand_cnt", 3, "set_stand_avg", 5);
    }

    private static Measurement measure(boolean valid, Float... values) {
        // Every case shares the remaining constructor arguments, so only the series and the
        // validity flag change between cases.
        return new Measurement(new ArrayList<>(Arrays.asList(values)), null, 1.5f, 30, 37.5, 127.0, valid);
    }

    private static String detail(Measurement measurement) {
        return (String) measurement.editedResult.toMap().get("result_detail");
    }

    @Test
    public void evaluationGivesTheResultCodes() {
        Map<String, Object> ok = measure(true, 2f, 4f, 6f).editedResult.toMap();
        assertEquals("OK", ok.get("result"));
        assertEquals("OK_001", ok.get("result_detail"));
        assertEquals(2f, ok.get("set_avg"));
        assertEquals(2, ok.get("hamm_id"));
        assertEquals(37.5, ok.get("lat"));

        assertEquals("WNG_001", detail(measure(true, 2f, 1f, 6f)));
        // Two warnings at once come back as one comma-joined detail string.
        assertEquals("WNG_002,WNG_003", detail(measure(true, -1f, 2f, 8f)));
        assertEquals("NG_001", detail(measure(true, 10f, 20f, 30f)));
        assertEquals("NG_002", detail(measure(false, 2f, 4f, 6f)));
    }

    @Test
    public void moreBlowsThanConfiguredAreTrimmedForTheRawResult() {
        Measurement measurement = measure(true, 1f, 3f, 6f, 10f, 15f);
        assertTrue(measurement.editMode);

        Map<String, Object> trimmed = measurement.rawResult.toMap();
        // Worked through: the last four readings 3, 6, 10, 15 less the first give 0, 3, 7, 12, and
        // the leading zero is dropped. The steps are then 4 and 5, and the expected average 4
        // equals the last value 12 over 3 blows.
        assertEquals(List.of(3f, 7f, 12f), trimmed.get("set_data"));
        assertEquals(List.of(4f, 5f), trimmed.get("set_data_diff"));
        assertEquals(3, trimmed.get("driv_cnt"));
        assertEquals(4f, trimmed.get("set_avg"));
        assertEquals("OK_001", trimmed.get("result_detail"));
        assertEquals(15f, trimmed.get("set_final"));

        Map<String, Object> full = measurement.editedResult.toMap();
        assertEquals(5, full.get("driv_cnt"));
        assertEquals("WNG_004", full.get("result_detail"));

        // The trimmed series [-1,2,6] starts below zero: its rate runs from its own first value.
        assertEquals(3.5f, measure(true, 5f, 4f, 3f, 6f, 10f).rawResult.toMap().get("set_avg"));
    }
}
