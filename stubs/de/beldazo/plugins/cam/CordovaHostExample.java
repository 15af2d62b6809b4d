/*
 * Stand-in for the Cordova host app, for tests and the README's run commands only.
 * It does what Cordova does and no more: Cordova's own CordovaInterfaceImpl around an activity,
 * p2fCamStart initialised as Cordova's PluginManager does, execute() with a CallbackContext whose
 * results are printed on one line each. For open it also plays the user with the camera stand-in.
 * Run: mvn -q test -Dtest=CordovaHostExample -Dp2fcam.action=... -Dp2fcam.args='[...]' [-Dp2fcam.photo=...]
 */
package de.beldazo.plugins.cam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import de.beldazo.plugins.cam.helper.Properties;
import de.beldazo.plugins.cam.ui.CamLayout;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CordovaHostExample {

    private static final long TIMEOUT_MS = 20000;

    /** Every result the plugin sent, in order. */
    public final List<PluginResult> results = new ArrayList<PluginResult>();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** The photo screen of the last open call. */
    public ActivityController<TakePhotoActivity> photoScreen = null;

    private final ExecutorService threadPool = Executors.newSingleThreadExecutor();
    private final p2fCamStart plugin = new p2fCamStart();
    /**
     * Unlike a real CordovaWebView, every method of this proxy does nothing and returns null.
     * sendPluginResult only records and prints the result instead of delivering it to JavaScript.
     */
    private final CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
            new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                if (method.getName().equals("sendPluginResult")) {
                    PluginResult result = (PluginResult) args[0];
                    this.results.add(result);
                    System.out.println("p2fCam " + args[1] + ": " + PluginResult.StatusMessages[result.getStatus()]
                            + " " + result.getMessage());
                }
                return null;
            });
    private int callbackCount = 0;

    public CordovaHostExample() {
        // The preferences are empty, whereas Cordova fills them from the app's config.xml.
        this.plugin.privateInitialize("p2fCam", new CordovaInterfaceImpl(this.activity, this.threadPool), this.webView,
                new CordovaPreferences());
    }

    /**
     * Calls the plugin as cordova.exec does and waits until its work is done.
     */
    public void execute(String action, String args) throws Exception {
        CallbackContext callbackContext = new CallbackContext("p2fCam" + (++this.callbackCount), this.webView);
        this.plugin.execute(action, new JSONArray(args), callbackContext);
        // Unlike cordova.exec, this call waits for the work the plugin queued on its thread pool
        // and then for the main looper, so results are in place when execute returns.
        this.threadPool.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The open call with a camera that sees the given photo. The user waits for the preview, takes
     * the photo and accepts it on the check screen; the photo screen then closes.
     */
    public void openAndAccept(String args, File photo) throws Exception {
        int resultsBefore = this.results.size();
        openScreen(args, photo);
        CamLayout screen = Properties.getInstance().getP2fCamLayout();

        TextureView preview = screen.getCamView();
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, preview.getWidth(), preview.getHeight());

        waitFor(() -> screen.getTakePhotoBtn().getVisibility() == View.VISIBLE || this.results.size() > resultsBefore);
        if (this.results.size() == resultsBefore) {
            screen.getTakePhotoBtn().performClick();
            waitFor(() -> screen.getAcceptBtn().isAttachedToWindow() || this.results.size() > resultsBefore);
        }
        if (this.results.size() == resultsBefore) {
            screen.getAcceptBtn().performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (this.photoScreen.get().isFinishing()) {
            this.photoScreen.pause().stop().destroy();
        }
    }

    /**
     * The open call with a camera that sees the given photo, up to the photo screen that it starts.
     */
    public void openScreen(String args, File photo) throws Exception {
        CameraStandIn.install(this.activity, photo);
        execute("open", args);
        Intent started = shadowOf(this.activity).getNextStartedActivity();
        this.photoScreen = Robolectric.buildActivity(TakePhotoActivity.class, started).setup();
    }

    /** Runs the main looper until the condition holds, as the camera's thread works meanwhile. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        String action = System.getProperty("p2fcam.action", "list");
        String args = System.getProperty("p2fcam.args", "[]");
        if (action.equals("open")) {
            openAndAccept(args, new File(System.getProperty("p2fcam.photo")));
        } else {
            execute(action, args);
        }
    }
}
