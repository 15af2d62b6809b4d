/*
 * Runs the photo screen of the open call. onCreate links the shared result handler, the layout and
 * the p2fCam. The buttons take, accept and retake a photo, and the camera follows the screen's
 * life: it starts on resume and stops on pause. Nothing here finishes the screen. Every way out,
 * including the back key, ends in a result through the ResultHandler, which finishes it.
 */
package de.beldazo.plugins.cam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import de.beldazo.plugins.cam.helper.Properties;
import de.beldazo.plugins.cam.ui.CamLayout;

/**
 * The photo screen that the open call starts. The result goes to the callback through the
 * ResultHandler, which also closes this screen.
 */
public class TakePhotoActivity extends Activity {

    private CamLayout camLayout = null;
    private p2fCam cam = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Properties props = Properties.getInstance();
        // Registered first, so that any success or failure sent from here on also closes this
        // screen.
        props.getResultHandler().setActivity(this);
        this.camLayout = new CamLayout(this);
        props.setP2fCamLayout(this.camLayout);
        this.cam = new p2fCam(this, this.camLayout);

        this.camLayout.getTakePhotoBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cam.takePhoto();
            }
        });
        this.camLayout.getAcceptBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cam.success();
            }
        });
        this.camLayout.getRetakeBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops the taken photo, then stops and starts the camera again, the same stop and
                // start pair that pause and resume use.
                cam.deleteTakenPhoto();
                cam.stop();
                cam.start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.cam.start();
    }

    @Override
    protected void onPause() {
        this.cam.stop();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key alone does not close the screen; the handler of the
        // cancel result finishes it.
        Properties.getInstance().getResultHandler().fail(CamErrors.TAKE_PICTURE_CANCELED);
    }
}
