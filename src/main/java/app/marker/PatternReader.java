package app.marker;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;

import java.util.Map;

/**
 * Finds and decodes the QR marker with ZXing's QR detector and decoder. The points come in ZXing's
 * order: bottom-left, top-left and top-right finder pattern centres, then the alignment pattern
 * when the symbol has one. The three finder centres are this package's FinderPattern, with the
 * module size ZXing estimated.
 */
public class PatternReader {

    private final BinaryBitmap image;

    public PatternReader(BinaryBitmap image) {
        this.image = image;
    }

    public Result decode(Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
        DetectorResult detected = new Detector(image.getBlackMatrix()).detect(hints);
        DecoderResult decoded = new Decoder().decode(detected.getBits(), hints);

        ResultPoint[] points = detected.getPoints().clone();
        for (int i = 0; i < 3; i++) {
            com.google.zxing.qrcode.detector.FinderPattern pattern = (com.google.zxing.qrcode.detector.FinderPattern) points[i];
            points[i] = new FinderPattern(pattern.getX(), pattern.getY(), pattern.getEstimatedModuleSize());
        }
        return new Result(decoded.getText(), decoded.getRawBytes(), points, BarcodeFormat.QR_CODE);
    }
}
