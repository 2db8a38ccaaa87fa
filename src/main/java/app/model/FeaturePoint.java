package app.model;

/**
 * A point in image pixels. The coordinates are public and are changed in place by GuideView.
 */
public class FeaturePoint {
    public double x;
    public double y;

    public FeaturePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
