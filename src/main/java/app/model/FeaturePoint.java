package app.model;

/**
 * A point in image pixels, with public coordinates.
 */
public class FeaturePoint {
    public double x;
    public double y;

    public FeaturePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
