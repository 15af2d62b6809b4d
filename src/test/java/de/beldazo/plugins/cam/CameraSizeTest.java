/*
 * Checks how the camera size and the preview size are chosen, using cameras registered through
 * CameraStandIn under Robolectric. It also checks that a back camera without a usable size ends
 * the open call with an error.
 */
package de.beldazo.plugins.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import de.beldazo.plugins.cam.helper.Properties;
import de.beldazo.plugins.cam.ui.AutoFitTextureViewStrategy;
import de.beldazo.plugins.cam.ui.CamLayout;

import org.apache.cordova.CordovaInterfaceImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CameraSizeTest {

    @Test
    public void photoSizeIsTheSmallestOfTheBackCameraWithHeight1200() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Properties.getInstance().init(new CordovaInterfaceImpl(activity), null, null, 75, false, "en");
        // A front camera is registered first, with a large size, and is still not the one used.
        CameraStandIn.addCamera(activity, "0", CameraCharacteristics.LENS_FACING_FRONT, new Size(1920, 1440));
        CameraStandIn.addCamera(activity, "1", CameraCharacteristics.LENS_FACING_BACK,
                new Size(2000, 1500), new Size(1280, 960), new Size(1600, 1200), new Size(4000, 3000));

        p2fCam cam = new p2fCam(activity, new CamLayout(activity));

        // Of the back camera's four sizes, only 1600x1200 has height 1200.
        assertEquals(new Size(1600, 1200), cam.chooseCameraSize());
    }

    @Test
    public void withoutASizeOfHeight1200TheScreenFailsAndCloses() throws Exception {
        CordovaHostExample host = new CordovaHostExample();
        CameraStandIn.addCamera(host.activity, "0", CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 960));
        host.execute("open", "[\"80\",\"en\",\"false\"]");

        // setup runs create, start and resume, so the camera starts on the screen that the call
        // opened.
        ActivityController<TakePhotoActivity> screen = Robolectric.buildActivity(TakePhotoActivity.class,
                shadowOf(host.activity).getNextStartedActivity()).setup();

        // There is one result only, the size error, and the screen was closed with it.
        assertEquals(1, host.results.size());
        assertEquals(String.valueOf(CamErrors.NO_SUPPORTED_SIZE), host.results.get(0).getMessage());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void previewSizeKeepsTheAspectRatio() {
        Size[] choices = {new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 960), new Size(640, 480), new Size(2048, 1536)};
        Size fourToThree = new Size(4, 3);

        // View 1000x700: 1440x1080 and 1280x960 are big enough, 2048x1536 exceeds the max and
        // 1920x1080 is not 4:3, so the smaller area, 1280x960, wins.
        assertEquals(new Size(1280, 960), AutoFitTextureViewStrategy.chooseOptimalSize(choices, 1000, 700, 1920, 1080, fourToThree));
        // View 1500x1100: no 4:3 size within the max is big enough, so the largest one that is too
        // small, 1440x1080, is taken.
        assertEquals(new Size(1440, 1080), AutoFitTextureViewStrategy.chooseOptimalSize(choices, 1500, 1100, 1920, 1080, fourToThree));
    }
}
