package app.image;

import android.graphics.Bitmap;

public class BitmapConverter {

    /**
     * One luminance byte per pixel, row by row, as a Y plane is laid out. The luminance is
     * (R + 2G + B) / 4, as FrameProcessor computes it.
     */
    public byte[] toBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] bytes = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            bytes[i] = (byte) (((pixels[i] >> 16 & 0xFF) + (pixels[i] >> 7 & 0x1FE) + (pixels[i] & 0xFF)) / 4);
        }
        return bytes;
    }
}
