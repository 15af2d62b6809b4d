package de.beldazo.plugins.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.net.Uri;

import de.beldazo.plugins.cam.helper.BarcodeReader;
import de.beldazo.plugins.cam.helper.Properties;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The QR code rules, through the decode call where a failure is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderTest {

    private final CordovaHostExample host = new CordovaHostExample();

    private String decode(Bitmap form, String debug) throws Exception {
        File photo = FormImages.save(form, new File(host.activity.getCacheDir(), "form.jpg"));
        host.execute("decode", new JSONArray().put(Uri.fromFile(photo).toString()).put(debug).toString());
        return host.results.get(host.results.size() - 1).getMessage();
    }

    private String[] failedPictures() {
        return host.activity.getFilesDir().list((dir, name) -> name.startsWith("fail_"));
    }

    @Test
    public void tiltedSmallAndMissingCodesAreReported() throws Exception {
        assertEquals("-11", decode(FormImages.form("form-4711", 300, 10), "false"));
        assertEquals("-14", decode(FormImages.form("form-4711", 120, 0), "false"));
        assertEquals("-10", decode(FormImages.form(null, 0, 0), "false"));
        assertEquals(0, failedPictures().length);
    }

    @Test
    public void debugKeepsTheFailedPictureUntilACallWithoutDebug() throws Exception {
        assertEquals("-10", decode(FormImages.form(null, 0, 0), "true"));
        assertEquals(1, failedPictures().length);

        decode(FormImages.form("form-4711", 300, 0), "false");
        host.execute("list", "[]");

        assertEquals(0, failedPictures().length);
        assertEquals(1, new JSONArray(host.results.get(host.results.size() - 1).getMessage()).length());
    }

    @Test
    public void angleHasTheSignAndSizeOfTheSlope() throws Exception {
        Properties.getInstance().init(null, null, null, 90, false, "en");
        BarcodeReader reader = new BarcodeReader();

        assertNotNull(reader.decode(FormImages.form("form-4711", 300, 3)));
        assertEquals(3, reader.getAngle(), 0.5);
        assertNotNull(reader.decode(FormImages.form("form-4711", 300, -3)));
        assertEquals(-3, reader.getAngle(), 0.5);
    }
}
