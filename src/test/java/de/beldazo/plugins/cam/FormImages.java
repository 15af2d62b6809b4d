/*
 * form draws a page, with or without one QR code, into a bitmap, and save writes any bitmap to a
 * file as JPEG.
 */
package de.beldazo.plugins.cam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Photos of forms for the tests: a white 1200x1600 page with a QR code at the left of the band
 * that the open call keeps (rows 500 to 1100), which is also the part that decode reads.
 */
final class FormImages {

    private FormImages() {
    }

    /** The QR code is qrSize pixels wide and turned by the given degrees around its center. */
    static Bitmap form(String qrText, int qrSize, float degrees) throws Exception {
        Bitmap page = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        if (qrText != null) {
            // zxing builds the code's grid at qrSize by qrSize; each true cell becomes a black
            // pixel and the rest white.
            BitMatrix matrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, qrSize, qrSize);
            Bitmap qr = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < qrSize; y++) {
                for (int x = 0; x < qrSize; x++) {
                    qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            // The canvas is turned only after the page is white, so only the code rotates, around
            // its own center at (60 + qrSize/2, 800).
            canvas.rotate(degrees, 60 + qrSize / 2f, 800);
            // For qrSize 300 the code covers x 60 to 360 and y 650 to 950, inside the kept band.
            canvas.drawBitmap(qr, 60, 800 - qrSize / 2f, null);
        }
        return page;
    }

    static File save(Bitmap image, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes JPEG at quality 95; the stream closes even when compress throws.
            image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
