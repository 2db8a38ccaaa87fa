package app.util;

public class GeometryUtil {

    /**
     * Rounds half up to the given number of decimals, e.g. 2.25 to one place gives 2.3. NaN stays
     * NaN.
     */
    public static double round(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.floor(value * scale + 0.5) / scale;
    }

    /**
     * The index of the sample at a position in the signal; fractions are dropped.
     */
    public static int toIndex(float position) {
        return (int) position;
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    public static float floatDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }
}
