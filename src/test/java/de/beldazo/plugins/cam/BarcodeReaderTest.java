/*
 * Tests BarcodeReader through the plugin's decode job, where failures come back as negative codes
 * in the callback. It also tests the reader directly, for the angle and for retrying on earlier
 * frames. Each test builds form photos with FormImages, and the job tests read the newest result
 * the host recorded. The direct tests call Properties.init themselves before creating a reader.
 */
package de.beldazo.plugins.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import de.beldazo.plugins.cam.helper.BarcodeReader;
import de.beldazo.plugins.cam.helper.Properties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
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

    /**
     * Saves the form as a JPEG in the cache directory, away from the files directory the plugin
     * lists, and returns the newest result's message.
     */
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
        // A 300 px code turned 10 degrees gives -11, a straight code of only 120 px gives -14 and
        // a blank page gives -10; without debug none of these leaves a fail_ picture.
        assertEquals("-11", decode(FormImages.form("form-4711", 300, 10), "false"));
        assertEquals("-14", decode(FormImages.form("form-4711", 120, 0), "false"));
        assertEquals("-10", decode(FormImages.form(null, 0, 0), "false"));
        assertEquals(0, failedPictures().length);
        // A good code succeeds with a JSON string that ends in the QR text plus .jpg.
        assertTrue(decode(FormImages.form("form-4711-2026-12-16", 300, 0), "false").endsWith("form-4711-2026-12-16.jpg\""));
    }

    @Test
    public void debugKeepsTheFailedPictureUntilACallWithoutDebug() throws Exception {
        // With debug on, the failed photo is kept as one fail_ picture.
        assertEquals("-10", decode(FormImages.form(null, 0, 0), "true"));
        assertEquals(1, failedPictures().length);

        // After a decode without debug and a list call, no fail_ picture remains and only the one
        // saved form is listed.
        decode(FormImages.form("form-4711", 300, 0), "false");
        host.execute("list", "[]");

        assertEquals(0, failedPictures().length);
        assertEquals(1, new JSONArray(host.results.get(host.results.size() - 1).getMessage()).length());
    }

    @Test
    public void angleHasTheSignAndSizeOfTheSlope() throws Exception {
        // The callback is null, so these direct decodes are checked only through their return
        // values.
        Properties.getInstance().init(null, null, null, 90, false, "en");
        BarcodeReader reader = new BarcodeReader();

        assertNotNull(reader.decode(FormImages.form("form-4711", 300, 3)));
        // Within half a degree, a turn of 3 degrees reads as 3 and a turn of -3 as -3.
        assertEquals(3, reader.getAngle(), 0.5);
        assertNotNull(reader.decode(FormImages.form("form-4711", 300, -3)));
        assertEquals(-3, reader.getAngle(), 0.5);
    }

    @Test
    public void retriesOnTheEarlierFramesReportOnlyTheirResult() throws Exception {
        List<PluginResult> sent = new ArrayList<PluginResult>();
        Properties.getInstance().init(null, null, new CallbackContext("decode", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                sent.add(result);
            }
        }, 90, false, "en");
        BarcodeReader reader = new BarcodeReader();
        // The earlier frames are a blank page, a good code, a code turned 10 degrees and a 120 px
        // code.
        reader.setBarcodeList(new Vector<Bitmap>(Arrays.asList(FormImages.form(null, 0, 0), FormImages.form("form-4711", 300, 0),
                FormImages.form("form-4711", 300, 10), FormImages.form("form-4711", 120, 0))));
        // A blot over the code's data: the code is found, but cannot be read.
        Bitmap blotted = FormImages.form("form-4711", 300, 0);
        new Canvas(blotted).drawRect(185, 775, 235, 825, new Paint());

        // The blotted code still yields its text from the earlier frames, and nothing is sent.
        assertEquals("form-4711", reader.decode(blotted));
        assertEquals(0, sent.size());
        // A 10 degree tilt returns null, and -11 is the first result sent.
        assertNull(reader.decode(FormImages.form("form-4711", 300, 10)));
        assertEquals("-11", sent.get(0).getMessage());
    }
}
