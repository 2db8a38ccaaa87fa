/*
 * Finds a code's finder patterns in a batch of frames and reduces the per-frame results to one
 * estimate. Each frame is converted to bytes, binarized with HybridBinarizer and passed to
 * PatternReader, and per-frame points are then combined by mean-and-standard-deviation filtering.
 * detectCorners yields one region box, while detectMarkers yields four averaged, enlarged corners
 * plus the sequence number and a size. Only detectMarkers writes the sequence field, and each
 * frame it decodes overwrites it, so getSequence reports the last decoded value, or 0 before any.
 */
package app.marker;

import android.graphics.Bitmap;

import app.image.BitmapConverter;
import app.model.FeaturePoint;
import app.util.GeometryUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

public class MarkerDetector {
    private int sequence;

    public MarkerDetector() {
        this.sequence = 0;
    }

    public int getSequence(){
        return sequence;
    }

    /**
     * A frame that throws anywhere in decoding, casting or boxing is skipped, so the result rests
     * only on successful frames. Each bitmap is recycled on both paths, which leaves the caller's
     * frames unusable afterwards.
     */
    public FeaturePoint[] detectCorners(ArrayList<Bitmap> frameList){
        BitmapConverter bitmapConverter = new BitmapConverter();
        PlanarYUVLuminanceSource source;
        BinaryBitmap c2;
        PatternReader qrCodeReader;

        ArrayList<List<FinderPattern>> finderPatternList = new ArrayList<>();
        ArrayList<FeaturePoint[]> cornerPoints = new ArrayList<>();
        for(int k = 0; k < frameList.size(); ++k) {
            try {
                Bitmap image = frameList.get(k);
                List<FinderPattern> list = new ArrayList<>();

                byte[] byteArray = bitmapConverter.toBytes(image);
                int width = image.getWidth();
                int height = image.getHeight();
                // Reads the whole frame from offset 0,0 without horizontal reversal, treating the
                // bytes from BitmapConverter as luminance data.
                source = new PlanarYUVLuminanceSource(byteArray, width, height, 0, 0, width, height, false);
                c2 = new BinaryBitmap(new HybridBinarizer(source));
                qrCodeReader = new PatternReader(c2);

                ResultPoint[] pts = qrCodeReader.decode(null).getResultPoints();
                // the three finder patterns; an alignment pattern, when the code has one, follows
                for (int i = 0; i < 3; i++) {
                    // If the reader returns fewer than three points, or points that are not
                    // FinderPattern instances, this throws, and the catch drops the frame.
                    list.add((FinderPattern) pts[i]);
                }

                // The box and the pattern list are added together, so both lists stay
                // index-aligned, one entry per successful frame.
                cornerPoints.add(boundingCorners(list, image.getHeight()));
                finderPatternList.add(list);

                frameList.get(k).recycle();
            }
            catch ( Exception e ) {
                frameList.get(k).recycle();
            }
        }

        checkPatternSpacing(finderPatternList);

        return selectInlierCorners(cornerPoints);
    }

    /**
     * Returns {top-left corner, (width, height)} of a box grown around the patterns, and needs at
     * least two of them. Example: patterns (100,100), (100,200), (200,100), a first-to-second
     * distance of 100 and image height 1000. The height of 100 gives y_max 400, x spans -50..350
     * and is clamped to 0..350, and y_min becomes 0, giving (0,0) and (350,400).
     */
    public FeaturePoint[] boundingCorners(List<FinderPattern> finderPatternList, int imgHeight){
        FeaturePoint[] pattern_pos = new FeaturePoint[finderPatternList.size()];
        for(int i = 0; i < pattern_pos.length; i++){
            pattern_pos[i] = new FeaturePoint(finderPatternList.get(i).getX(), finderPatternList.get(i).getY());
        }

        double x_max = pattern_pos[0].x, x_min = pattern_pos[0].x;
        double y_max = pattern_pos[0].y, y_min = pattern_pos[0].y;

        for(int i = 1; i < pattern_pos.length; i++){
            if(pattern_pos[i].x > x_max) x_max = pattern_pos[i].x;
            if(pattern_pos[i].x < x_min) x_min = pattern_pos[i].x;
            if(pattern_pos[i].y > y_max) y_max = pattern_pos[i].y;
            if(pattern_pos[i].y < y_min) y_min = pattern_pos[i].y;
        }

        //compensation
        double compensation = GeometryUtil.distance(pattern_pos[0].x, pattern_pos[0].y, pattern_pos[1].x, pattern_pos[1].y);
        double compensation_x = 1.0 * compensation;
        double compensation_y = 1.0 * compensation;
        double height = Math.abs(y_max - y_min);
        // The box reaches three spreads below the topmost pattern, measured from y_min before
        // y_min is lowered below.
        y_max = y_min + 3 * height;

        if(y_max > imgHeight){
            y_max = imgHeight;
        }
        x_max += 1.5 * compensation_x; //add width
        x_min -= 1.5 * compensation_x;
        y_min -= 1.0 * compensation_y; //add height

        // Only the low sides are clamped to zero; x_max is not limited by the image width.
        if(x_min<0) x_min =0;
        if(y_min<0) y_min =0;

        FeaturePoint[] dimension = {new FeaturePoint(x_min, y_min), new FeaturePoint(x_max - x_min, y_max - y_min)};
        return dimension;
    }

    /**
     * Returns null when fewer than two frames decode. Otherwise the list holds six points. First
     * come four corners in the order pts[1], pts[2], derived corner, pts[0], each averaged across
     * frames and pushed outward. Then (sequence, size) is packed as a point, followed by the
     * scaledCorner offset.
     */
    public ArrayList<FeaturePoint> detectMarkers(ArrayList<Bitmap> frameList){
        PatternReader qrCodeReader;
        BitmapConverter bitmapConverter = new BitmapConverter();
        ArrayList<FeaturePoint> finalroiCorners = new ArrayList<>();
        ArrayList<FeaturePoint[]> roiCorners = new ArrayList<>();

        for(int i = 0; i < frameList.size(); ++i) {
            byte[] byteArray = bitmapConverter.toBytes(frameList.get(i));
            int width = frameList.get(i).getWidth();
            int height = frameList.get(i).getHeight();

            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(byteArray, width, height, 0, 0, width,
                    height, false);
            BinaryBitmap c2 = new BinaryBitmap(new HybridBinarizer(source));
            qrCodeReader = new PatternReader(c2);

            Result qr;
            try {
                // A frame that fails to decode is skipped and leaves sequence unchanged.
                qr = qrCodeReader.decode(null);
            }
            catch (Exception e) {
                continue;
            }
            // the decoded text starts with the sequence number, followed by "_"
            String[] encolause_str = qr.getText().split("_");
            sequence = Integer.parseInt(encolause_str[0]);

            ResultPoint[] pts = qr.getResultPoints();

            // fourth corner completes the parallelogram opposite to pts[1]
            double x_topright, y_topright;
            // With pts[0]=(10,0), pts[1]=(0,0) and pts[2]=(0,10), this gives (10,10).
            x_topright = pts[2].getX() - pts[1].getX() + pts[0].getX();
            y_topright = pts[2].getY() - pts[1].getY() + pts[0].getY();

            FeaturePoint[] corners = { new FeaturePoint(pts[1].getX(), pts[1].getY()),
                    new FeaturePoint(pts[2].getX(), pts[2].getY()),
                    new FeaturePoint(x_topright, y_topright),
                    new FeaturePoint(pts[0].getX(), pts[0].getY()) };

            roiCorners.add(corners);
        }

        // at least two detections are needed
        if (roiCorners.size() < 2)
            return null;

        // Every entry has four corners, so each corner index is averaged over all frames
        // separately.
        int length = roiCorners.size();
        int numberOfCorners = roiCorners.get(0).length;
        for (int i = 0; i < numberOfCorners; i++) {
            ArrayList<FeaturePoint> checkedCorners = new ArrayList<>();
            for (int j = 0; j < length; j++) {
                checkedCorners.add((roiCorners.get(j))[i]);
            }
            finalroiCorners.add((meanWithoutOutliers(checkedCorners)));
        }

        // The side length is the distance between averaged corners 0 and 1. Each corner then moves
        // by half of it on both axes, away from the box; size 40 shifts corner 0 by (-20,-20) and
        // corner 2 by (+20,+20).
        float size = GeometryUtil.floatDistance((float)finalroiCorners.get(0).x, (float)finalroiCorners.get(0).y,
                (float)finalroiCorners.get(1).x, (float)finalroiCorners.get(1).y);

        finalroiCorners.set(0, new FeaturePoint(finalroiCorners.get(0).x - size / 2, finalroiCorners.get(0).y- size/2 ));
        finalroiCorners.set(1, new FeaturePoint(finalroiCorners.get(1).x + size / 2, finalroiCorners.get(1).y- size/2 ));
        finalroiCorners.set(2, new FeaturePoint(finalroiCorners.get(2).x + size / 2, finalroiCorners.get(2).y+ size/2 ));
        finalroiCorners.set(3, new FeaturePoint(finalroiCorners.get(3).x - size / 2, finalroiCorners.get(3).y+ size/2 ));
        // Sequence and size travel as the x and y of an extra point, not as coordinates.
        finalroiCorners.add(new FeaturePoint(sequence,size));

        FeaturePoint cornerPosePoint = scaledCorner(sequence, size);
        finalroiCorners.add(cornerPosePoint);
        return finalroiCorners;
    }

    /**
     * Uses the population standard deviation, dividing by n. A point is kept only if it lies
     * within the radius on both axes, and null is returned when none does. Example with equal y
     * values: x values 0, 0, 0, 10 give mean 2.5, SD about 4.33 and radius about 6.5, so 10 is
     * dropped and the result x is 0. Identical points give SD 0 and all pass.
     */
    private FeaturePoint meanWithoutOutliers(ArrayList<FeaturePoint> points){
        double x_mean = 0.0, y_mean = 0.0, sample_num = points.size();
        // mean of the points after dropping those beyond 1.5 standard deviations
        for(int i = 0; i < sample_num; i++){
            x_mean = x_mean + points.get(i).x;
            y_mean = y_mean + points.get(i).y;
        }
        x_mean = x_mean / sample_num;
        y_mean = y_mean / sample_num;

        double SD_x = 0.0, SD_y = 0.0;

        for(int i = 0; i < sample_num; i++){
            SD_x += Math.pow(x_mean - points.get(i).x, 2);
            SD_y += Math.pow(y_mean - points.get(i).y, 2);
        }
        SD_x = Math.sqrt(SD_x / sample_num);
        SD_y = Math.sqrt(SD_y / sample_num);

        double radius_x = 1.5 * SD_x;
        double radius_y = 1.5 * SD_y;

        double x_mean_withoutoutlier = 0.0, y_mean_withoutoutlier = 0.0;
        int sample_num_2 = 0;
        for(int i = 0; i < sample_num; i++){
            if(Math.abs(points.get(i).x - x_mean) <= radius_x && Math.abs(points.get(i).y - y_mean) <= radius_y){
                x_mean_withoutoutlier = x_mean_withoutoutlier + points.get(i).x;
                y_mean_withoutoutlier = y_mean_withoutoutlier + points.get(i).y;
                sample_num_2 += 1;
            }
        }
        if(sample_num_2 != 0){
            x_mean_withoutoutlier = x_mean_withoutoutlier / sample_num_2;
            y_mean_withoutoutlier = y_mean_withoutoutlier / sample_num_2;
            return new FeaturePoint(x_mean_withoutoutlier,y_mean_withoutoutlier);
        }
        else{
            return null;
        }
    }

    /**
     * Uses the same filter as meanWithoutOutliers, applied to each box's top-left point, without
     * averaging. When no entry passes, including an empty input where the mean is NaN and every
     * comparison fails, the two-slot array of nulls is returned.
     */
    private FeaturePoint[] selectInlierCorners(ArrayList<FeaturePoint[]> roiCorners) {
        FeaturePoint[] finalroiCorners = new FeaturePoint[2];
        double x_mean = 0.0, y_mean = 0.0;
        double sample_num = roiCorners.size();

        // returns the first entry whose first point lies within 1.5 standard deviations of the mean
        for(int i = 0; i < roiCorners.size(); i++){
            x_mean = x_mean + roiCorners.get(i)[0].x;
            y_mean = y_mean + roiCorners.get(i)[0].y;
        }
        x_mean = x_mean / sample_num;
        y_mean = y_mean / sample_num;

        double SD_x = 0.0, SD_y = 0.0;

        for(int i = 0; i < roiCorners.size(); i++){
            SD_x += Math.pow(x_mean - roiCorners.get(i)[0].x, 2);
            SD_y += Math.pow(y_mean - roiCorners.get(i)[0].y, 2);
        }
        SD_x = Math.sqrt(SD_x / sample_num);
        SD_y = Math.sqrt(SD_y / sample_num);

        double radius_x = 1.5 * SD_x;
        double radius_y = 1.5 * SD_y;

        for(int i = 0; i < roiCorners.size(); i++){
            if(Math.abs(roiCorners.get(i)[0].x - x_mean) <= radius_x && Math.abs(roiCorners.get(i)[0].y - y_mean) <= radius_y){
                finalroiCorners = roiCorners.get(i);
                break;
            }
        }
        return finalroiCorners;
    }

    /**
     * Both offsets grow linearly with the distance of the size from 165 on either side, and
     * sequence 150 uses larger factors. Example: size 265 with any other sequence gives 100 * 1.7
     * / 100 = 1.7 and 0.97.
     */
    private FeaturePoint scaledCorner(int sequence, float initialSize) {
        double cornerX, cornerY;
        if(sequence == 150){
            cornerX = Math.abs(initialSize - 165) * 4.26 / 100.0;
            cornerY = Math.abs(initialSize - 165) * 2.39 / 100.0;
        } else {
            cornerX = Math.abs(initialSize - 165) * 1.7 / 100.0;
            cornerY = Math.abs(initialSize - 165) * 0.97 / 100.0;
        }

        return new FeaturePoint(cornerX, cornerY);
    }

    /* Spacing statistics of the finder patterns; the inlier values are not used further. */
    private void checkPatternSpacing(ArrayList<List<FinderPattern>> finderPatternList) {
        // The spacing per frame is the distance between the first and third pattern, which
        // detectCorners always supplies. The radius here is 1.1 standard deviations, and an empty
        // list yields NaN statistics without throwing.
        double sample_num = finderPatternList.size();

        double patternSpacingMean = 0.0;
        ArrayList<Double> spacingDataList = new ArrayList<>();
        for(int i = 0; i < sample_num; i++){
            double spacing = GeometryUtil.distance(finderPatternList.get(i).get(0).getX(), finderPatternList.get(i).get(0).getY(),
                    finderPatternList.get(i).get(2).getX(), finderPatternList.get(i).get(2).getY());
            spacingDataList.add(spacing);
            patternSpacingMean += spacing;
        }
        patternSpacingMean /= sample_num;

        double patternSpacingSD = 0.0;
        for (int i = 0; i < sample_num; i++) {
            patternSpacingSD += Math.pow(patternSpacingMean - spacingDataList.get(i), 2);
        }
        patternSpacingSD = Math.sqrt(patternSpacingSD / sample_num);

        double radius = 1.1 * patternSpacingSD;

        for(int i = 0; i < sample_num; i++){
            if(Math.abs(spacingDataList.get(i) - patternSpacingMean) <= radius){
                spacingDataList.get(i).doubleValue();
            }
        }
    }
}
