/*
 * Renders text as a square barcode bitmap with a logo in its centre. ZXing's MultiFormatWriter
 * encodes the content into a BitMatrix about CODE_SIZE pixels a side. Each cell is copied into an
 * ARGB pixel array, and the logo is then scaled onto a centred square of that same bitmap, which
 * is returned.
 */
package calnorex.abeasy.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class CreateQrcodeUtils {
    private static final int CODE_SIZE = 500;

    /**
     * Encodes content (ISO-8859-1 text) and draws logo over the middle fifth. The high error
     * correction level keeps the code readable under the logo.
     */
    public static Bitmap createCode(String content, Bitmap logo, BarcodeFormat format) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A one-module quiet zone keeps the code close to the edge of the bitmap.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(content, format, CODE_SIZE, CODE_SIZE, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Row-major order: cell (x, y) lands at y * width + x.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // With a 500-pixel matrix, logoSize is 100 and dst spans 200 to 300 on both axes.
        int logoSize = width / 5;
        Rect dst = new Rect((width - logoSize) / 2, (height - logoSize) / 2, (width + logoSize) / 2, (height + logoSize) / 2);
        // A null source rect scales the whole logo into dst.
        new Canvas(bitmap).drawBitmap(logo, null, dst, null);
        return bitmap;
    }
}
