/*
 * Drives a back camera through the Camera2 API to photograph a signature, read its barcode and
 * report the outcome to the web view. Construction reads shared settings from the Properties
 * singleton, picks a camera and a JPEG size, and prepares the layout. Once the preview surface
 * exists, the camera opens and a capture session joins the preview with a one-slot JPEG reader.
 * While a photo is taken, a timer keeps the latest ten preview frames as extra barcode candidates.
 * The finished JPEG is decoded, cropped, scaled and scanned on a background handler thread, then
 * either saved and shown for checking or reported as a failure.
 */
package de.beldazo.plugins.cam;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import de.beldazo.plugins.cam.focus.CameraStrategy;
import de.beldazo.plugins.cam.helper.BarcodeReader;
import de.beldazo.plugins.cam.helper.ImageWorker;
import de.beldazo.plugins.cam.helper.Properties;
import de.beldazo.plugins.cam.helper.ResultHandler;
import de.beldazo.plugins.cam.ui.AutoFitTextureViewStrategy;
import de.beldazo.plugins.cam.ui.CamLayout;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This is the main class, which runs in the background and does bundle the usage of other
 * classes, as well running the camera.
 *
 */
public class p2fCam {

    /**
     * Constant used by {@link p2fCam chooseCameraSize()} as the minimum photo height.
     * Value is 1200.
     */
    private static final int MIN_CAM_HEIGHT = 1200;
    /**
     * Platform independent error reponse objects.
     */
    private CallbackContext callBack = null;
    /**
     * Receives every failure code through fail() and the final JSON through success(); it is taken
     * from the shared Properties at construction.
     */
    private ResultHandler resultHandler = null;
    /**
     * Platform dependent web contents
     */
    private CordovaWebView webView = null;
    /**
     * Additional contents.
     */
    private String PLUGIN_TAG = null;
    /**
     * JPEG quality used for both the capture request and the saved file; the Properties value
     * replaces this default of 75 in the constructor.
     */
    private int photoQuality = 75;
    /**
     * All JPEG output sizes of the chosen camera, sorted in place by area once chooseCameraSize()
     * has run.
     */
    private Size[] cameraSizes = null;
    private Size chosenCameraSize = null;
    /**
     * Activity needed for Thread and Activity handling.
     */
    private CordovaInterface cordova;
    /**
     * Loads the camera error values.
     */
    private CamErrors ERROR = null;
    /**
     * Loads the layout model which is independent of other classes.
     */
    private CamLayout camLayout = null;
    /**
     * Barcode Model
     */
    private BarcodeReader barcodeReader = null;
    /**
     * Guards the timer so that repeated start calls never schedule a second collecting task, and
     * stop calls do nothing when no timer exists.
     */
    private boolean isBarcodeTimerRunning = false;
    /**
     * Used as Async helper to wait for barcodes while taking a photo.
     */
    Vector<Bitmap> barcodeList = new Vector<Bitmap>();
    /**
     * Background thread and its handler for camera work.
     */
    private Handler camBackgroundHandler;
    private HandlerThread camBackgroundThread;
    /**
     * Additional photo contents
     */
    String photoUri = null;
    /**
     * Used as Timer for the takePhoto loop
     */
    private Timer scanBarcodeTimer = null;
    /**
     * Camera Preview size.
     */
    Size previewSize = null;
    /**
     * Camera Model for the use of the ImageWorker Class.
     */
    private ImageWorker imageWorker = null;
    /**
     * Used as new Name for the photo.
     */
    private String photoName = null;
    private CameraStrategy cameraStrategy;

    /**
     * Reads all shared state from Properties first, then builds its helpers and calls init(),
     * which needs cordova, resultHandler and camLayout to be set already.
     */
    public p2fCam(Activity activity_, CamLayout camLayout_) {

        Properties props = Properties.getInstance();
        PLUGIN_TAG = Properties.getPluginTag();
        this.cordova = props.getCordova();
        this.callBack = props.getCallbackContext();
        this.camLayout = props.getP2fCamLayout();
        this.photoQuality = props.getQuality();
        this.webView = props.getWebView();
        this.resultHandler = props.getResultHandler();
        this.barcodeReader = new BarcodeReader();
        this.imageWorker = new ImageWorker();
        // The layout passed in replaces the one just read from Properties, so the caller's layout
        // is the one that gets used.
        camLayout = camLayout_;
        init();
    }

    /**
     * Initialize the camera.
     */
    private void init() {
        // The CameraManager must exist before chooseCameraSize() runs, because that method walks
        // its camera id list.
        camManager = (CameraManager) this.cordova.getActivity().getSystemService(Context.CAMERA_SERVICE);

        // chooseCameraSize() also sets camId, camCharacteristics, cameraStrategy and previewSize
        // as side effects. On null it has already reported -8, so the layout is left unprepared.
        chosenCameraSize = chooseCameraSize();
        if (chosenCameraSize == null) {
            return;
        }
        camLayout.setCamLayout();
        // The surface listener is handed over here, so opening the camera later depends on the
        // texture becoming available.
        camLayout.initCameraLayout(cameraViewListener, chosenCameraSize);
        camLayout.setPreviewSize(previewSize);
    }

    /**
     * Starts to scan and sets the boolean to true.
     */
    public void startScanningBarcode() {
        final long delay = 0;
        // Starts at once and repeats every 10 ms on the Timer's own thread, separate from both the
        // UI thread and the camera handler thread.
        final long period = 10;
        /**
         * Timer, which is used to collect preview frames while a photo is taken.
         * It repeats every 10 milliseconds.
         */
        if (!this.isBarcodeTimerRunning) {
            this.isBarcodeTimerRunning = true;
            this.scanBarcodeTimer = new Timer();
            /**
             * Timer Task to add a new bitmap to the list; if there are already 10
             * bitmaps in the list, the first will be removed
             */
            TimerTask scanBarcodeTask = new TimerTask() {
                public void run() {
                    // Grabs the frame the texture view is showing right now.
                    Bitmap curBitmap = p2fCam.this.camLayout.getCamView().getBitmap();
                    // Keeps a rolling window: when an eleventh frame arrives, the oldest is
                    // dropped first, so the list never holds more than ten. Vector's synchronized
                    // methods let this thread and PhotoSaver use the list together.
                    if (p2fCam.this.barcodeList.size() == 10) {
                        p2fCam.this.barcodeList.remove(p2fCam.this.barcodeList.firstElement());
                    }
                    p2fCam.this.barcodeList.add(curBitmap);
                }
            };
            this.scanBarcodeTimer.schedule(scanBarcodeTask, delay, period);
        }
    }

    /**
     * Stops scanning if boolean true
     */
    private void stopScanningBarcode() {
        if (this.isBarcodeTimerRunning) {
            // A cancelled Timer cannot be scheduled again, which is why startScanningBarcode()
            // creates a fresh Timer each time.
            this.scanBarcodeTimer.cancel();
            this.isBarcodeTimerRunning = false;
        }
    }

    /**
     * Is called if the activity is started
     */
    public void start() {
        // The background thread must exist before any image arrives, because
        // camPhotoAvailableListener posts work to its handler.
        openBackgroundThread();
        this.stopScanningBarcode();
        // If the texture is not ready yet, the camera is opened later by cameraViewListener
        // instead.
        if (camLayout.getCamView().isReady()) {
            setupCamera();
            openCamera();
        }
        // Runs the size choice and layout setup again on every start, which also refreshes
        // previewSize and cameraStrategy.
        init();
    }

    /**
     * Is called if the activity is stoppd
     */
    public void stop() {
        closeCamera();
        closeBackgroundThread();
    }

    /**
     * Is called to delete photo
     */
    public int deleteTakenPhoto() {
        // Returns 0 when no photo has been saved yet; otherwise it passes on whatever code
        // deleteBitmap returns.
        if (this.photoUri != null) {
            return this.imageWorker.deleteBitmap(this.photoUri);
        } else {
            return 0;
        }
    }

    /**
     * Tries to open the camera.
     */
    public void openCamera() {
        // Locks the activity to portrait before the camera opens.
        this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        camManager = (CameraManager) this.cordova.getActivity().getSystemService(Context.CAMERA_SERVICE);

        try {
            // A null handler makes Camera2 deliver the device callbacks on the calling thread's
            // looper. The camera id comes from chooseCameraSize().
            camManager.openCamera(camId, camDeviceStateCallBack, null);
        } catch (CameraAccessException e) {
            // ERROR is never assigned, but Java resolves static fields by the declared type, so
            // ERROR.NO_ACCESS still yields -2 without an instance.
            resultHandler.fail(ERROR.NO_ACCESS);
            e.printStackTrace();
        } catch (SecurityException e) {
            resultHandler.fail(ERROR.ALREADY_IN_USE);
            e.printStackTrace();
        }
    }

    /**
     * Tries to close the camera.
     */
    public void closeCamera() {
        // Closes in the order session, device, reader. Each field is set to null afterwards, so
        // calling this again, for example from both stop() and texture destruction, does nothing
        // further.
        if (camCaptureSession != null) {
            camCaptureSession.close();
            camCaptureSession = null;
        }
        if (camDevice != null) {
            camDevice.close();
            camDevice = null;
        }
        if (camPhotoReader != null) {
            camPhotoReader.close();
            camPhotoReader = null;
        }
    }

    /**
     * Shows the status text, lets the camera strategy take the photo and
     * starts collecting preview frames for the barcode detection.
     */
    public void takePhoto() {
        // The frame collector starts only after the strategy has begun the capture. It stops again
        // when the JPEG reaches camPhotoAvailableListener.
        this.camLayout.showStatusAsText();
        this.cameraStrategy.takePhoto();
        this.startScanningBarcode();
    }

    /**
     * Tries to get photo data and return both photo uri and angle of the barcode
     * to the webview.
     */
    public void success() {
        JSONObject result = new JSONObject();

        try {
            //angle with . as delimiter even on devices where , is standard
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            // Formats the angle with a point as separator and four decimals on every locale, so
            // 1.5 becomes "1.5000".
            DecimalFormat df = new DecimalFormat("0.0000", otherSymbols);

            // Builds a file URI from the app's private files directory using the name read from
            // the barcode, so the web side can load the saved JPEG.
            result.put("uri", Uri.fromFile(this.cordova.getActivity().getFileStreamPath(this.photoName + ".jpg")).toString());
            result.put("angle", df.format(this.barcodeReader.getAngle()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Success is reported even if a put failed, in which case the JSON object lacks that key.
        this.resultHandler.success(result);
    }

    /**
     * Camera thread is opened, if app is opened.
     */
    public void openBackgroundThread() {
        // Camera image work runs on this thread's looper, keeping JPEG decoding and saving off the
        // UI thread.
        this.camBackgroundThread = new HandlerThread("SPE Cam Plugin Background Thread");
        this.camBackgroundThread.start();
        this.camBackgroundHandler = new Handler(this.camBackgroundThread.getLooper());
    }

    /**
     * Closes the camera thread, if app goes into background.
     */
    public void closeBackgroundThread() {
        // quitSafely lets messages that are already due, such as a posted PhotoSaver, finish
        // before the looper ends, and join() waits for that.
        this.camBackgroundThread.quitSafely();
        try {
            this.camBackgroundThread.join();
            // The fields are cleared only after a successful join; cameraViewListener checks for
            // null to know when the thread must be recreated.
            this.camBackgroundThread = null;
            this.camBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defines the camera id and characteristics.
     * The camera should not be front facing; the smallest JPEG size with a height of at least
     * 1200 pixels is chosen. Without such a size, -8 is reported and null is returned.
     * Select the first suitable camera.
     * If no camera has been found, throw a {@link RuntimeException RuntimeException}.
     */
    public Size chooseCameraSize() {
        Size photoSize = null;

        try {
            // Only the first camera that does not face the front is ever examined, because the
            // loop body always returns or throws for that camera.
            for (String cam : this.camManager.getCameraIdList()) {
                /** Skips front facing cameras. */
                this.camCharacteristics = this.camManager.getCameraCharacteristics(cam);
                Integer lensDir = this.camCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensDir != null && lensDir == CameraCharacteristics.LENS_FACING_FRONT)
                    continue;

                // The strategy and id are set before the size checks run, so they keep this camera
                // even when null is returned afterwards.
                this.cameraStrategy = CameraStrategy.getBestStrategy(this.camCharacteristics);
                this.camId = cam;


                StreamConfigurationMap map = this.camCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                this.cameraSizes = map.getOutputSizes(ImageFormat.JPEG);
                // Arrays.asList is backed by cameraSizes, so the sort below also reorders that
                // field by area.
                List<Size> listOfSizes = Arrays.asList(this.cameraSizes);


                //sort camera sizes to easily find the appropriate size.
                Collections.sort(listOfSizes, new Comparator<Size>() {
                    @Override
                    public int compare(Size s1, Size s2) {
                        // Sorts by pixel count, smallest first. Camera sizes are far too small for
                        // the product to overflow an int.
                        return s1.getWidth() * s1.getHeight() - s2.getWidth() * s2.getHeight();
                    }
                });


                // Takes the smallest size at least 1200 pixels high. For 1280x720, 1600x1200 and
                // 4000x3000 this picks 1600x1200.
                for (Size currentSize : listOfSizes) {
                    if (currentSize.getHeight() >= MIN_CAM_HEIGHT) {
                        photoSize = currentSize;
                        break;
                    }
                }

                // Reports -8 and returns null; init() then stops before preparing the layout.
                if (photoSize == null) {
                    resultHandler.fail(ERROR.NO_SUPPORTED_SIZE);
                    return null;
                }

                Display display = this.cordova.getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // The preview size is chosen from texture output sizes, using the screen size, a
                // 1920x1080 limit and the photo size as inputs.
                this.previewSize = AutoFitTextureViewStrategy.chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), size.x, size.y, 1920, 1080, photoSize);

                return photoSize;
            }
        }
        catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // Reached when no camera other than a front one exists, or when reading camera data threw.
        throw new RuntimeException("Error while retrieving available camera sizes.");
    }

    /**
     * Setting up the camera.
     * Defines what format the picture will be shot at and how many parallel pictures are allowed.
     */
    public void setupCamera() {
        // A reader with one slot holds a single JPEG at a time. PhotoSaver must close its image
        // before another capture can be delivered.
        this.camPhotoReader = ImageReader.newInstance(this.chosenCameraSize.getWidth(), this.chosenCameraSize.getHeight(), ImageFormat.JPEG, 1);
        // With a null handler the listener runs on the looper of the thread that calls
        // setupCamera().
        this.camPhotoReader.setOnImageAvailableListener(camPhotoAvailableListener, null);
    }

    /**
     * Is called if the surface texture of the camera view is available.
     * Starts the background thread, as well as the camera.
     */
    private TextureView.SurfaceTextureListener cameraViewListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            //preview has started. Now the camera will run in background to create a preview.
            if (camBackgroundThread == null) {
                // stop() clears the thread, so it is recreated here when the surface comes back.
                openBackgroundThread();
            }
            setupCamera();
            openCamera();
            // Sizes the photo view inside the camera view to the texture size given here.
            camLayout.setPhotoViewinCamView(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            camLayout.setPhotoViewinCamView(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Losing the surface also drops the session, device and reader, since the preview has
            // nowhere left to draw.
            closeCamera();
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * Camera device.
     */
    private String camId = null;
    private CameraCharacteristics camCharacteristics = null;
    private CameraManager camManager = null;
    private CameraDevice camDevice = null;

    /**
     * Called by the camera callback, if the camera is opened, closed or an error occurs.
     * First two define the camera device
     */
    private CameraDevice.StateCallback camDeviceStateCallBack = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            p2fCam.this.camDevice = cameraDevice;
            // The strategy must receive the device, reader and characteristics before the preview
            // session is built, because that session is created through it.
            cameraStrategy.init(cameraDevice, camPhotoReader, camCharacteristics);
            createCameraPreviewSession();
            cameraStrategy.setCaptureSession(camCaptureSession);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // A disconnected device closes the camera and ends the background thread.
            stop();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // Closes the device it is given and reports -100.
            cameraDevice.close();
            resultHandler.fail(ERROR.UNKNOWN);
        }
    };
    private CameraCaptureSession camCaptureSession = null;
    private ImageReader camPhotoReader = null;

    //Displays the preview image from the camera hardware.
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture surfaceTexture = this.camLayout.getCamView().getSurfaceTexture();
            // Without a surface texture no session is created and no error is reported.
            if (surfaceTexture != null) {
                // The texture buffer takes the chosen preview size, not the view size, so frames
                // match what the camera streams.
                surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                Surface previewSurface = new Surface(surfaceTexture);

                // The session below gets two outputs: this preview surface and the JPEG reader
                // surface that captures are sent to.
                cameraStrategy.createCameraPreview(previewSurface);

                /**
                 * Create the surface and capture request. Will be displayed in a CameraCaptureSession.StateCallback
                 */
                this.camDevice.createCaptureSession(Arrays.asList(previewSurface, this.camPhotoReader.getSurface()),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                // Ignores a session that finishes configuring after closeCamera()
                                // has already released the device.
                                if (camDevice == null) {
                                    return;
                                }

                                camCaptureSession = session;
                                // Quality from 0 to 100 fits in a byte unchanged; for example 75
                                // stays 75.
                                cameraStrategy.startCameraPreview(session, (byte) photoQuality);
                                // The photo button appears only once a running preview exists, so
                                // takePhoto() can assume an active session.
                                camLayout.getTakePhotoBtn().setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                // Reports -3 when the two outputs cannot be configured together.
                                resultHandler.fail(ERROR.CONFIGURATION_FAILED);
                            }
                        },
                        null);
            }

        } catch (
                CameraAccessException e) {
            e.printStackTrace();
            resultHandler.fail(ERROR.NO_ACCESS);
        }
    }

    /**
     * Background execution for taking the photo. This is done to avoid the main thread is taking to long or blocking.
     */
    public final ImageReader.OnImageAvailableListener camPhotoAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Collecting stops before the saver runs, so no new frames reach the list while the
            // barcode reader uses it.
            stopScanningBarcode();
            Log.i(PLUGIN_TAG, "MaxImages: " + reader.getMaxImages());
            // Decoding and saving run on the background handler, not on the thread that delivered
            // the image.
            camBackgroundHandler.post(new PhotoSaver(reader.acquireNextImage()));
        }
    };

    /**
     * Turns one captured JPEG into a saved, cropped signature, combining the photo with the
     * preview frames collected earlier to find the barcode.
     */
    private class PhotoSaver implements Runnable {
        private Image photo = null;
        private Bitmap croppedSignature = null;
        Bitmap completeBmp = null;

        PhotoSaver(Image photo_)

        {
            this.photo = photo_;
        }

        @Override
        public void run()

        {
            //Read the image from the capture and the camera.
            ByteBuffer bytebuffer = this.photo.getPlanes()[0].getBuffer();
            // Copies the JPEG bytes out of plane 0, the only plane of a JPEG image, before the
            // image is released.
            byte[] bytes = new byte[bytebuffer.remaining()];
            bytebuffer.get(bytes);
            // Closing early frees the single reader slot, so another capture can arrive while
            // decoding is still running.
            this.photo.close();

            //load prestored barcodes for complete scan
            barcodeReader.setBarcodeList(barcodeList);

            //make bitmap from image to check barcode
            this.completeBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            //crop and scale the bitmap
            Bitmap scaledCroppedSignature = imageWorker.scaleBitmap(p2fCam.this.imageWorker.cropBitmap(this.completeBmp));

            // The decoded barcode text becomes the file name used by saveBitmap() and later by
            // success(). Null means no barcode was found.
            photoName = barcodeReader.decode(scaledCroppedSignature);
            if (photoName != null) {
                // The frames are cleared only on success; after a failure they stay in the list
                // for the next attempt.
                barcodeList.clear();
                // show saving info
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        camLayout.setSaveText();
                    }
                });
                //save image to file
                photoUri = imageWorker.saveBitmap(scaledCroppedSignature, photoName, photoQuality);
                //let the user check the signature
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        camLayout.changeToCheckSignLayout(scaledCroppedSignature);
                    }
                });
            } else {
                // Reports -10 and saves nothing; photoName stays null.
                resultHandler.fail(ERROR.BARCODE_NOT_FOUND);
            }
        }
    }
}
