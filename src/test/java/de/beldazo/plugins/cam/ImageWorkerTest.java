/*
 * Tests ImageWorker's crop, scale and delete on bitmaps and files made in place.
 */
package de.beldazo.plugins.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import de.beldazo.plugins.cam.helper.ImageWorker;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageWorkerTest {

    private final ImageWorker imageWorker = new ImageWorker();

    /** Blue, with the band that is kept red and a green mark at the band's start on the bottom edge. */
    private static Bitmap photo(int width, int height, boolean landscape) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        // offset is half the longer side less a quarter of the shorter, which centers a band of
        // half the shorter side: for 400x300, offset 125 and band 150, red from 125 to 275.
        int offset = (Math.max(width, height) * 2 - Math.min(width, height)) / 4;
        int band = Math.min(width, height) / 2;
        paint.setColor(Color.RED);
        if (landscape) {
            canvas.drawRect(offset, 0, offset + band, height, paint);
            paint.setColor(Color.GREEN);
            // The green mark at the band's bottom-left shows which way the crop turns the picture.
            canvas.drawRect(offset, height - 10, offset + 10, height, paint);
        } else {
            canvas.drawRect(0, offset, width, offset + band, paint);
        }
        return photo;
    }

    @Test
    public void cropKeepsTheMiddleBandAndTurnsLandscapeUpright() {
        // The 400x300 landscape keeps its band, 150 wide and 300 high, turned to 300x150.
        Bitmap landscape = imageWorker.cropBitmap(photo(400, 300, true));
        assertEquals(300, landscape.getWidth());
        assertEquals(150, landscape.getHeight());
        // The mark from the bottom-left is now at the top-left, so the band was turned clockwise.
        assertEquals(Color.GREEN, landscape.getPixel(2, 2));
        assertEquals(Color.RED, landscape.getPixel(299, 149));

        Bitmap portrait = imageWorker.cropBitmap(photo(300, 400, false));
        assertEquals(300, portrait.getWidth());
        assertEquals(150, portrait.getHeight());
        // A portrait band is already horizontal, so rows 125 to 275 of 300x400 come out unturned.
        assertEquals(Color.RED, portrait.getPixel(0, 0));
        assertEquals(Color.RED, portrait.getPixel(299, 149));
    }

    @Test
    public void scaleMakesIt1200WideAndKeepsTheRatio() {
        // 600 wide is doubled to 1200, and the height follows in the same ratio, 800 to 1600.
        Bitmap scaled = imageWorker.scaleBitmap(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888));
        assertEquals(1200, scaled.getWidth());
        assertEquals(1600, scaled.getHeight());

        Bitmap wideEnough = Bitmap.createBitmap(1200, 500, Bitmap.Config.ARGB_8888);
        // A bitmap that is already 1200 wide comes back as the same object, not a copy.
        assertSame(wideEnough, imageWorker.scaleBitmap(wideEnough));
    }

    @Test
    public void deleteTakesAFileUriAndTellsAMissingFile() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.jpg");
        photo.createNewFile();
        String uri = Uri.fromFile(photo).toString();

        assertEquals(0, imageWorker.deleteBitmap(uri));
        // Deleting the same URI again returns -1, the code for a missing file.
        assertEquals(-1, imageWorker.deleteBitmap(uri));
    }
}
