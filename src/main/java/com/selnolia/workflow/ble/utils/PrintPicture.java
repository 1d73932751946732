package com.selnolia.workflow.ble.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Turns a bitmap into printer dots. A pixel array holds one byte a pixel, row by row: 1 for a
 * black dot, 0 for white.
 */
public class PrintPicture {
    private static final int THRESHOLD = 128;

    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        Bitmap gray = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(bmpOriginal, 0, 0, paint);
        return gray;
    }

    public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Dots darker than the fixed middle grey print black.
     */
    public static byte[] thresholdToBWPic(Bitmap bitmap) {
        return toDots(bitmap, THRESHOLD);
    }

    /**
     * Dots darker than the picture's mean grey print black, so a pale picture keeps its shapes.
     */
    public static byte[] bitmapToBWPix(Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        long sum = 0;
        for (int pixel : pixels) {
            sum += luminance(pixel);
        }
        return toDots(bitmap, pixels.length == 0 ? THRESHOLD : (int) (sum / pixels.length));
    }

    /**
     * Packs the dots eight to a byte, the leftmost dot in the high bit, 1 for black, as raster
     * bit-image data expects.
     */
    public static byte[] pixToEscRastBitImageCmd(byte[] src) {
        return pack(src, false);
    }

    /**
     * Packs the dots as a label BITMAP command expects: eight to a byte, high bit first, 0 for
     * black.
     */
    public static byte[] pixToLabelCmd(byte[] src) {
        return pack(src, true);
    }

    public static String toHexString(byte[] data) {
        return HexUtil.encodeHexStr(data).toUpperCase();
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static int luminance(int pixel) {
        return (((pixel >> 16) & 0xFF) * 299 + ((pixel >> 8) & 0xFF) * 587 + (pixel & 0xFF) * 114) / 1000;
    }

    private static byte[] toDots(Bitmap bitmap, int threshold) {
        int[] pixels = pixels(bitmap);
        byte[] dots = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // A transparent pixel prints nothing.
            dots[i] = (byte) ((pixels[i] >>> 24) >= THRESHOLD && luminance(pixels[i]) < threshold ? 1 : 0);
        }
        return dots;
    }

    private static byte[] pack(byte[] src, boolean blackIsZero) {
        byte[] packed = new byte[(src.length + 7) / 8];
        for (int i = 0; i < src.length; i++) {
            if ((src[i] == 1) != blackIsZero) {
                packed[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        if (blackIsZero && src.length % 8 != 0) {
            packed[packed.length - 1] |= (byte) (0xFF >> (src.length % 8));
        }
        return packed;
    }
}
