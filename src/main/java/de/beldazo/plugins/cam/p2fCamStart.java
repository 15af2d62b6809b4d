/*
 * Connects the Cordova web layer to the camera plugin by handling four actions: open, list, delete
 * and decode. Open stores the quality, language and debug settings in the Properties singleton,
 * then starts the photo activity, which reads them back. List and delete work on saved files.
 * Decode scans a stored image on Cordova's thread pool. Unless debug is set, every call ends by
 * removing failed pictures.
 */
package de.beldazo.plugins.cam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import de.beldazo.plugins.cam.helper.AdditionalCommands;
import de.beldazo.plugins.cam.helper.BarcodeReader;
import de.beldazo.plugins.cam.helper.ImageWorker;
import de.beldazo.plugins.cam.helper.Permissions;
import de.beldazo.plugins.cam.helper.Properties;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class usese Cordova Capabilities to start important services and also starts the Service and Thread classes.
 * It is a bridge between the Cordova Framework and the web core.
 */
public class p2fCamStart extends CordovaPlugin {

    /**
     * Log tag and request code for the photo activity.
     */
    private static final String PLUGIN_TAG = "P2FCAM_PLUGIN";
    /**
     * Request code passed to startActivityForResult so that the activity's result can be matched
     * to this plugin.
     */
    private static int TAKE_PHOTO = 1234567890;
    /**
     * Representation of the application itself, including UI and Activity threat.
     */
    private CordovaInterface cordova = null;
    /**
     * The Web is the code which runs the app in this case.
     */
    private CordovaWebView webView = null;
    /**
     * Reference to the webcontent and returned to the webview if something is something is requested and returned back.
     */
    private CallbackContext callbackContext = null;

    /**
     * Defaults that are kept across calls, since each "open" changes only the settings whose
     * argument is not "null".
     */
    private int quality = 75;
    private String language = "en";
    private Permissions permissions = null;
    private AdditionalCommands additionalCommands = null;
    private boolean isDebug = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * Here is the action which the user did in the webview handled.
     *
     * @param action          Open, List, Delete or Decode.
     * @param args            Arguments of the action, e.g. quality, language and debug flag or a uri.
     * @param callbackContext Reference to the webcontent and returned to the webview if something is something is requested and returned back.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The latest callback replaces any earlier one, so replies always go to the most recent
        // call.
        super.execute(action, args, callbackContext);
        this.callbackContext = callbackContext;

        //get the running activity (of the web view by default) to have context
        Activity cActivity = this.cordova.getActivity();

        boolean result = false;

        // Both helpers are rebuilt on every call with the current activity.
        this.permissions = new Permissions(cActivity);
        this.additionalCommands = new AdditionalCommands(cActivity);

        //call app
        if (action.equals("open")) {
            // The web side sends "null" as a string for a missing value, and that keeps the
            // previous setting. A non-numeric quality makes parseInt throw NumberFormatException.
            if (!args.getString(0).equals("null")) {
                this.quality = Integer.parseInt(args.getString(0));
            }
            if (!args.getString(1).equals("null")) {
                this.language = args.getString(1);
            }
            if (!args.getString(2).equals("null")) {
                this.isDebug = Boolean.parseBoolean(args.getString(2));
            }

            Properties props = Properties.getInstance();
            // Properties must be filled before the activity starts, because p2fCam reads cordova,
            // the callback, quality and the result handler from it in its constructor.
            props.init(this.cordova, this.webView, callbackContext, this.quality, this.isDebug, this.language);

            //start the app
            Intent intent = new Intent(this.cordova.getActivity(), TakePhotoActivity.class);
            intent.setPackage(this.cordova.getActivity().getApplicationContext().getPackageName());

            // No reply is sent here; the callback is kept so the photo flow can answer later.
            this.cordova.startActivityForResult(this, intent, TAKE_PHOTO);
            result = true;
        }

        //list app files
        else if (action.equalsIgnoreCase("list")) {
            callbackContext.success(this.additionalCommands.listSignatures());
            result = true;
        }

        //delete app files
        else if (action.equalsIgnoreCase("delete")) {
            // -2 is the error reply when no uri is given; otherwise the code from deleteFileByUri
            // decides, with 0 meaning success.
            int code = -2;
            if (!args.getString(0).equals("null")) {
                final String uriToDelete = args.getString(0);
                code = this.additionalCommands.deleteFileByUri(uriToDelete);
            }
            if (code == 0) {
                callbackContext.success(code);
            } else {
                callbackContext.error(code);
            }
            result = true;
        }

        //decode
        else if (action.equalsIgnoreCase("decode")) {
            String uri = null;
            if (!args.getString(0).equals("null")) {
                uri = args.getString(0);
            }
            if (!args.getString(1).equals("null")) {
                this.isDebug = Boolean.parseBoolean(args.getString(1));
            }

            // The file is read on the calling thread from the path of the given URI; a missing uri
            // leaves the bitmap null.
            final Bitmap bitmap = uri == null ? null : BitmapFactory.decodeFile(Uri.parse(uri).getPath());
            Properties props = Properties.getInstance();
            // Decoding always uses quality 90 and English, replacing whatever the last "open"
            // stored in Properties.
            props.init(this.cordova, this.webView, callbackContext, 90, this.isDebug, "en");
            final ImageWorker imageWorker = new ImageWorker();
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Replies -1 when no image could be loaded.
                    if (bitmap == null) {
                        callbackContext.error(CamErrors.TAKE_PICTURE_FAILED);
                        return;
                    }
                    BarcodeReader barcodeReader = new BarcodeReader();
                    // Unlike the camera flow, the image is scaled without cropping first.
                    Bitmap scaledCroppedSignature = imageWorker.scaleBitmap(bitmap);
                    String photoName = barcodeReader.decode(scaledCroppedSignature);
                    // Only a decoded barcode produces a reply, sending the saved file's URI; when
                    // decode returns null, this code sends nothing.
                    if (photoName != null) {
                        String photoUri = imageWorker.saveBitmap(scaledCroppedSignature, photoName);
                        callbackContext.success(photoUri);
                    }
                }
            });
            result = true;
        }

        // Runs after every action, including "open" just after the activity has been started.
        if (isDebug == false) {
            this.additionalCommands.removeFailedPictures();
        }

        // False for an unknown action, which Cordova treats as an invalid action.
        return result;
    }
}
