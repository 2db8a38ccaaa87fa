/*
 * Checks the level of each blow that SignalAnalyzer gives for synthetic displacement signals.
 * Modes 0 and 1 get clean drop-hammer steps. Mode 2 gets a noisy signal whose steps overshoot, and
 * a signal with no blows must make process throw.
 */
package app.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SignalAnalyzerTest {

    /** A drop hammer's signal: at rest, then blows that drive the pile 10 px and let it spring back 1. */
    private static ArrayList<Float> dropHammer(int blows, int gap) {
        ArrayList<Float> signal = new ArrayList<>();
        // Each blow adds two rising samples, level + 6 and level + 10, then settles 9 px higher.
        // So four blows from 0 settle at 9, 18, 27 and 36.
        float level = 0;
        for (int i = 0; i < 20; i++) signal.add(level);
        for (int b = 0; b < blows; b++) {
            signal.add(level + 6);
            signal.add(level + 10);
            level += 9;
            for (int i = 0; i < gap; i++) signal.add(level);
        }
        return signal;
    }

    /** A hydraulic hammer's signal with noise: each blow overshoots by 1 px for two samples. */
    private static ArrayList<Float> hydraulicHammer(float[] steps, int gap, long seed) {
        Random noise = new Random(seed);
        ArrayList<Float> signal = new ArrayList<>();
        float level = 0;
        // Forty rest samples come first, each with uniform noise in ±0.2 px, so the fitter has a
        // noise level to scale its step cost by.
        for (int i = 0; i < 40; i++) signal.add(level + (noise.nextFloat() - 0.5f) * 0.4f);
        for (float step : steps) {
            level += step;
            // Only the first two samples of each plateau carry the 1 px overshoot, so the settled
            // level is just the running sum of the steps.
            for (int i = 0; i < gap; i++) signal.add(level + (i < 2 ? 1 : 0) + (noise.nextFloat() - 0.5f) * 0.4f);
        }
        return signal;
    }

    private static void assertLevels(List<Float> expected, List<Float> levels, float tolerance) {
        assertEquals(expected.size(), levels.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), levels.get(i), tolerance);
        }
    }

    @Test
    public void dropAndAuxiliaryHammersGiveTheLevelOfEachBlow() throws Exception {
        for (int mode : new int[]{0, 1}) {
            SignalAnalyzer analyzer = new SignalAnalyzer(mode, 30);
            analyzer.process(dropHammer(4, 40));
            assertLevels(List.of(9f, 18f, 27f, 36f), analyzer.getOutput(), 0.01f);
            assertEquals(4, analyzer.getSegments().size());

            // a single blow: its segment runs to the end of the signal
            analyzer.process(dropHammer(1, 40));
            assertLevels(List.of(9f), analyzer.getOutput(), 0.01f);
        }
    }

    @Test
    public void hydraulicHammerFitsOneStepPerBlow() throws Exception {
        SignalAnalyzer analyzer = new SignalAnalyzer(2, 60);
        analyzer.process(hydraulicHammer(new float[]{3, 5, 4, 6}, 50, 7));
        // The expected levels are the running sums 3, 3+5, 8+4 and 12+6. The 0.2 tolerance matches
        // the noise amplitude.
        assertLevels(List.of(3f, 8f, 12f, 18f), analyzer.getOutput(), 0.2f);

        // With no steps and a gap of 0, only the 40 rest samples remain, so there is no blow to
        // give a level.
        assertThrows(Exception.class, () -> new SignalAnalyzer(2, 60).process(hydraulicHammer(new float[0], 0, 7)));
    }
}
