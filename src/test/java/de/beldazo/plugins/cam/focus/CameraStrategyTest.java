/*
 * Checks, under Robolectric, how CameraStrategy picks a focus strategy from a camera's
 * characteristics and how CameraStrategyAutoFocus moves through its states as capture results
 * arrive. The helpers camera and result build shadow characteristics and capture results that hold
 * only the keys a test sets. runningAutoFocus brings a strategy up to a running preview on the
 * CameraStandIn camera, so that takePhoto has an open session to send its request through. Each
 * state test calls takePhoto before process because the expected transitions start from the state
 * that call leaves. The last test instead sets the state directly and overrides captureStillPhoto
 * to count stills.
 */
package de.beldazo.plugins.cam.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.ImageReader;
import android.os.Looper;
import android.view.Surface;

import de.beldazo.plugins.cam.CameraStandIn;
import de.beldazo.plugins.cam.helper.Properties;
import de.beldazo.plugins.cam.ui.CamLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraStrategyTest {

    /**
     * Sets the minimum focus distance only when it is not null, so a null argument leaves the key
     * absent rather than zero; the tests use both cases to model different lenses.
     */
    private static CameraCharacteristics camera(int[] afModes, Float minimumFocusDistance) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, afModes);
        if (minimumFocusDistance != null) {
            shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minimumFocusDistance);
        }
        return characteristics;
    }

    /**
     * Only the AF and AE states are set, so process sees no other keys in the result.
     */
    private static CaptureResult result(int afState, int aeState) {
        return TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.CONTROL_AE_STATE, aeState)
                .build();
    }

    @Test
    public void bestStrategyPrefersManualThenContinuousThenAuto() {
        int off = CaptureRequest.CONTROL_AF_MODE_OFF;
        int auto = CaptureRequest.CONTROL_AF_MODE_AUTO;
        int continuous = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;

        // With OFF available and a minimum focus distance of 10 the manual strategy wins. The same
        // modes with a distance of 0 give the continuous strategy, so 0 does not count as manual
        // focus. Without continuous mode, AUTO is chosen.
        assertTrue(CameraStrategy.getBestStrategy(camera(new int[]{auto, continuous, off}, 10f)) instanceof CameraStrategyManualFocus);
        assertTrue(CameraStrategy.getBestStrategy(camera(new int[]{auto, continuous, off}, 0f)).toString().endsWith("(CONTINUOUS)"));
        assertTrue(CameraStrategy.getBestStrategy(camera(new int[]{off, auto}, null)).toString().endsWith("(AutoFocus)"));
        // With only OFF, getBestStrategy must throw a RuntimeException. If it returns instead,
        // fail raises an AssertionError, which is an Error and so passes this catch and fails the
        // test.
        try {
            CameraStrategy.getBestStrategy(camera(new int[]{off}, null));
            fail("a camera without a usable focus mode is not supported");
        } catch (RuntimeException expected) {
        }
    }

    /** An auto focus strategy on the stand-in camera, with its preview running. */
    private static CameraStrategyAutoFocus runningAutoFocus() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Properties.getInstance().init(null, null, null, 90, false, "en");
        Properties.getInstance().setP2fCamLayout(new CamLayout(activity));
        CameraStandIn.install(activity, null);
        CameraManager manager = activity.getSystemService(CameraManager.class);
        ImageReader photoReader = ImageReader.newInstance(1600, 1200, ImageFormat.JPEG, 1);
        Surface preview = new Surface(new SurfaceTexture(0));
        // One-element arrays let the anonymous callbacks hand back the device and session, since
        // captured locals must be effectively final.
        CameraDevice[] device = new CameraDevice[1];
        CameraCaptureSession[] session = new CameraCaptureSession[1];

        manager.openCamera("0", new CameraDevice.StateCallback() {
            public void onOpened(CameraDevice camera) {
                device[0] = camera;
            }

            public void onDisconnected(CameraDevice camera) {
            }

            public void onError(CameraDevice camera, int error) {
            }
        }, null);
        // Runs the pending open callback so that device[0] is set before init reads it.
        shadowOf(Looper.getMainLooper()).idle();
        CameraStrategyAutoFocus strategy = new CameraStrategyAutoFocus(CaptureRequest.CONTROL_AF_MODE_AUTO);
        strategy.init(device[0], photoReader, manager.getCameraCharacteristics("0"));
        strategy.createCameraPreview(preview);
        // The session's outputs include both the preview surface and the photo reader's surface,
        // so later requests can target either.
        device[0].createCaptureSession(Arrays.asList(preview, photoReader.getSurface()), new CameraCaptureSession.StateCallback() {
            public void onConfigured(CameraCaptureSession configured) {
                session[0] = configured;
            }

            public void onConfigureFailed(CameraCaptureSession failed) {
            }
        }, null);
        // Runs onConfigured, which fills session[0] before startCameraPreview uses it.
        shadowOf(Looper.getMainLooper()).idle();
        strategy.startCameraPreview(session[0], (byte) 90);
        return strategy;
    }

    @Test
    public void lockedFocusCapturesOnceExposureHasConverged() throws Exception {
        CameraStrategyAutoFocus strategy = runningAutoFocus();

        // Focus locked and exposure converged in a single result go straight to
        // STATE_PICTURE_TAKEN.
        strategy.takePhoto();
        int focused = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        assertEquals(CameraStrategy.STATE_PICTURE_TAKEN, strategy.process(result(focused, CaptureResult.CONTROL_AE_STATE_CONVERGED)));

        // Second round from a fresh takePhoto: exposure still searching moves to
        // STATE_WAITING_PRECAPTURE. The precapture state then moves to
        // STATE_WAITING_NON_PRECAPTURE, and convergence finally takes the picture.
        strategy.takePhoto();
        assertEquals(CameraStrategy.STATE_WAITING_PRECAPTURE, strategy.process(result(focused, CaptureResult.CONTROL_AE_STATE_SEARCHING)));
        assertEquals(CameraStrategy.STATE_WAITING_NON_PRECAPTURE, strategy.process(result(focused, CaptureResult.CONTROL_AE_STATE_PRECAPTURE)));
        assertEquals(CameraStrategy.STATE_PICTURE_TAKEN, strategy.process(result(focused, CaptureResult.CONTROL_AE_STATE_CONVERGED)));
    }

    @Test
    public void unfocusedLockTriesToLockAgain() throws Exception {
        CameraStrategyAutoFocus strategy = runningAutoFocus();

        strategy.takePhoto();
        int notFocused = CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;

        // A lock that ended unfocused makes process return -1 and puts the strategy back into
        // STATE_WAIT_LOCK, so the next result is judged as a new lock attempt.
        assertEquals(-1, strategy.process(result(notFocused, CaptureResult.CONTROL_AE_STATE_CONVERGED)));
        assertEquals(CameraStrategy.STATE_WAIT_LOCK, strategy.getCamState());
    }

    @Test
    public void resultWithoutFocusStateTakesThePhoto() {
        int[] stills = {0};
        // This strategy is never given a device. Counting through the override shows that process
        // reaches captureStillPhoto.
        CameraStrategyAutoFocus strategy = new CameraStrategyAutoFocus(CaptureRequest.CONTROL_AF_MODE_AUTO) {
            @Override
            protected void captureStillPhoto() {
                stills[0]++;
            }
        };
        strategy.setCamState(CameraStrategy.STATE_WAIT_LOCK);

        // The builder sets no AF state, yet in STATE_WAIT_LOCK the result must lead to exactly one
        // still capture.
        strategy.process(TotalCaptureResultBuilder.newBuilder().build());

        assertEquals(1, stills[0]);
    }
}
