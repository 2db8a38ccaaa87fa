/*
 * Holds a point detected in an image together with an estimated module size and the number of
 * observations averaged into it. A candidate starts with a count of 1. isNear decides whether a
 * new observation matches it, and merge folds that observation in by returning a new instance with
 * the count raised by one.
 */
package app.marker;

import com.google.zxing.ResultPoint;

public final class FinderPattern extends ResultPoint {

    private final float size;
    private final int count;

    FinderPattern(float x, float y, float estimatedModuleSize) {
        this(x, y, estimatedModuleSize, 1);
    }

    private FinderPattern(float x, float y, float estimatedModuleSize, int count) {
        super(x, y);
        this.size = estimatedModuleSize;
        this.count = count;
    }

    /**
     * A match needs both coordinates within newQuadSize of this point, and the sizes must differ
     * by at most 1 or by at most this size. For example, size 4 against 7 differs by 3 and
     * matches.
     */
    boolean isNear(float newQuadSize, float y, float x) {
        if (Math.abs(y - getY()) <= newQuadSize && Math.abs(x - getX()) <= newQuadSize) {
            float diffQuadSize = Math.abs(newQuadSize - size);
            return diffQuadSize <= 1.0f || diffQuadSize <= size;
        }
        return false;
    }

    /**
     * This is a running mean weighted by count. Example: count 2, getX() of 10 and x of 13 give
     * (2*10+13)/3 = 11. Note the argument order y, x, size.
     */
    FinderPattern merge(float y, float x, float quadSize) {
        float combinedX = (count * getX() + x) / (count + 1.0f);
        float combinedY = (count * getY() + y) / (count + 1.0f);
        float combinedQuad = (count * size + quadSize) / (count + 1.0f);
        return new FinderPattern(combinedX, combinedY, combinedQuad, count + 1);
    }

    int getCount() {
        return count;
    }

    public float getSize() {
        return size;
    }
}
