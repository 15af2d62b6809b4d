/*
 * Runs each plugin job end to end through CordovaHostExample: open with its photo screen, list,
 * delete, decode, and the two ways the open call fails. Results are read back from the host's
 * recorded PluginResults, and their status is compared by ordinal.
 */
package de.beldazo.plugins.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job as Cordova calls it, through p2fCamStart.execute.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private final CordovaHostExample host = new CordovaHostExample();
    private final File filesDir = host.activity.getFilesDir();

    private PluginResult lastResult() {
        return host.results.get(host.results.size() - 1);
    }

    /**
     * A straight 300 px QR code reading form-4711, saved to the cache directory so that it is not
     * among the listed photos.
     */
    private File formPhoto() throws Exception {
        return FormImages.save(FormImages.form("form-4711", 300, 0), new File(host.activity.getCacheDir(), "form.jpg"));
    }

    @Test
    public void openTakesAcceptsAndReturnsTheSavedPhoto() throws Exception {
        host.openAndAccept("[\"80\",\"en\",\"false\"]", formPhoto());

        // There is one result only, even though the screen went through taking and accepting.
        assertEquals(1, host.results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), lastResult().getStatus());
        JSONObject result = new JSONObject(lastResult().getMessage());
        File saved = new File(filesDir, "form-4711.jpg");
        // open answers with a file URI, while decode answers with a plain path.
        assertEquals(Uri.fromFile(saved).toString(), result.getString("uri"));
        // The angle is a string with four decimals; a straight code gives 0.0000.
        assertEquals("0.0000", result.getString("angle"));
        assertTrue(saved.exists());
        assertTrue(host.photoScreen.get().isFinishing());
        // After accepting, CameraStandIn no longer holds the photo.
        assertFalse(CameraStandIn.isPhotoHeld());
    }

    @Test
    public void listReturnsTheSavedPhotos() throws Exception {
        new File(filesDir, "a.jpg").createNewFile();
        // Only .jpg files are listed, so notes.txt is left out.
        new File(filesDir, "notes.txt").createNewFile();

        host.execute("list", "[]");

        JSONArray uris = new JSONArray(lastResult().getMessage());
        assertEquals(1, uris.length());
        assertEquals(Uri.fromFile(new File(filesDir, "a.jpg")).toString(), uris.getString(0));
    }

    @Test
    public void deleteRemovesThePhoto() throws Exception {
        File photo = new File(filesDir, "a.jpg");
        photo.createNewFile();

        host.execute("delete", new JSONArray().put(Uri.fromFile(photo).toString()).toString());

        assertEquals(PluginResult.Status.OK.ordinal(), lastResult().getStatus());
        // The 0 from deleteBitmap comes back as the message text.
        assertEquals("0", lastResult().getMessage());
        assertFalse(photo.exists());
    }

    @Test
    public void decodeSavesTheImageUnderItsQrText() throws Exception {
        host.execute("decode", new JSONArray().put(Uri.fromFile(formPhoto()).toString()).put("false").toString());

        assertEquals(PluginResult.Status.OK.ordinal(), lastResult().getStatus());
        File saved = new File(filesDir, "form-4711.jpg");
        // The message is a JSON string, and JSONTokener unquotes it to the file's path.
        assertEquals(saved.getPath(), new JSONTokener(lastResult().getMessage()).nextValue());
        assertTrue(saved.exists());
    }

    @Test
    public void backKeyCancelsAndClosesTheScreen() throws Exception {
        // Every open argument is the string null, and the screen still opens.
        host.openScreen("[\"null\",\"null\",\"null\"]", formPhoto());

        // Calls onBackPressed directly, which sends the cancel error and finishes the screen.
        host.photoScreen.get().onBackPressed();

        assertEquals(PluginResult.Status.ERROR.ordinal(), lastResult().getStatus());
        assertEquals(String.valueOf(CamErrors.TAKE_PICTURE_CANCELED), lastResult().getMessage());
        assertTrue(host.photoScreen.get().isFinishing());
    }

    @Test
    public void photoWithoutQrCodeFailsAndClosesTheScreen() throws Exception {
        File blank = FormImages.save(FormImages.form(null, 0, 0), new File(host.activity.getCacheDir(), "blank.jpg"));

        // Same open as in the success test, but the accepted photo is a blank page.
        host.openAndAccept("[\"80\",\"en\",\"false\"]", blank);

        // The missing code is reported once, as BARCODE_NOT_FOUND, and the screen is closed with
        // it.
        assertEquals(1, host.results.size());
        assertEquals(String.valueOf(CamErrors.BARCODE_NOT_FOUND), lastResult().getMessage());
        assertTrue(host.photoScreen.get().isFinishing());
    }
}
