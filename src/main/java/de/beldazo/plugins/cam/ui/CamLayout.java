/*
 * Builds both screens once in the constructor and switches the activity's content view between
 * them. The camera screen stacks the preview, the frame, the status text and the button in one
 * FrameLayout, in that order, so later views draw over the preview. initCameraLayout must run
 * before setPhotoViewinCamView, because the frame's size comes from the photo size stored there.
 * setPreviewSize sets the preview's ratio, and changeToCheckSignLayout swaps in the check screen
 * with the cropped picture.
 */
package de.beldazo.plugins.cam.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Size;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.beldazo.plugins.cam.helper.Properties;

/**
 * The screens of the photo activity, built in code as a plugin cannot use the app's resources:
 * the camera screen (preview, frame of the kept band, status text, take-photo button) and the
 * check screen (the cropped signature with a retake and an accept button).
 * Texts are German for the language "de", English otherwise.
 */
public class CamLayout {

    private static final int FRAME_COLOR = Color.GREEN;
    private static final int STATUS_BACKGROUND = 0xAA000000;

    private Activity activity = null;
    private boolean isGerman = false;
    /**
     * Set by initCameraLayout and null until then.
     */
    private Size photoSize = null;

    private FrameLayout camScreen = null;
    private AutoFitTextureView camView = null;
    private View photoFrame = null;
    private TextView statusText = null;
    private Button takePhotoBtn = null;

    private LinearLayout checkScreen = null;
    private ImageView signView = null;
    private Button acceptBtn = null;
    private Button retakeBtn = null;

    public CamLayout(Activity activity) {
        this.activity = activity;
        // A null language also gives English, because equals is called on the constant.
        this.isGerman = "de".equals(Properties.getInstance().getLanguage());

        this.camView = new AutoFitTextureView(activity);
        GradientDrawable frameBorder = new GradientDrawable();
        frameBorder.setStroke(6, FRAME_COLOR);
        this.photoFrame = new View(activity);
        this.photoFrame.setBackground(frameBorder);
        this.statusText = new TextView(activity);
        this.statusText.setTextColor(Color.WHITE);
        this.statusText.setBackgroundColor(STATUS_BACKGROUND);
        this.statusText.setPadding(24, 24, 24, 24);
        this.takePhotoBtn = new Button(activity);
        this.takePhotoBtn.setText(text("Take photo", "Foto aufnehmen"));

        this.camScreen = new FrameLayout(activity);
        this.camScreen.setBackgroundColor(Color.BLACK);
        // Added first so that it lies at the bottom, under the frame, the text and the button.
        this.camScreen.addView(this.camView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // The frame starts at 0x0 and gets its size and place in setPhotoViewinCamView.
        this.camScreen.addView(this.photoFrame, new FrameLayout.LayoutParams(0, 0));
        this.camScreen.addView(this.statusText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.camScreen.addView(this.takePhotoBtn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        this.signView = new ImageView(activity);
        this.signView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.retakeBtn = new Button(activity);
        this.retakeBtn.setText(text("Retake", "Wiederholen"));
        this.acceptBtn = new Button(activity);
        this.acceptBtn.setText(text("Accept", "Übernehmen"));

        LinearLayout buttonRow = new LinearLayout(activity);
        // Width 0 with weight 1 on both buttons splits the row into two equal halves.
        buttonRow.addView(this.retakeBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttonRow.addView(this.acceptBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        this.checkScreen = new LinearLayout(activity);
        this.checkScreen.setOrientation(LinearLayout.VERTICAL);
        this.checkScreen.setBackgroundColor(Color.BLACK);
        // Height 0 with weight 1 gives the picture all the height that the button row leaves.
        this.checkScreen.addView(this.signView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        this.checkScreen.addView(buttonRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private String text(String english, String german) {
        return this.isGerman ? german : english;
    }

    /**
     * Shows the camera screen; the take-photo button stays hidden until the preview runs.
     */
    public void setCamLayout() {
        this.statusText.setVisibility(View.GONE);
        // INVISIBLE, unlike GONE, keeps the button's space while it is hidden.
        this.takePhotoBtn.setVisibility(View.INVISIBLE);
        // On a resume the camera screen is still attached and is left as it is; after the check
        // screen has replaced it, it has no parent and is set again.
        if (this.camScreen.getParent() == null) {
            this.activity.setContentView(this.camScreen);
        }
    }

    /**
     * The listener opens the camera once the preview's surface exists. The photo size gives the
     * band that is kept of the photo.
     */
    public void initCameraLayout(TextureView.SurfaceTextureListener cameraViewListener, Size photoSize) {
        this.photoSize = photoSize;
        this.camView.setSurfaceTextureListener(cameraViewListener);
    }

    /**
     * The preview is shown upright, so its width and height are swapped.
     */
    public void setPreviewSize(Size previewSize) {
        // For a 1280x960 preview the view's ratio becomes 960:1280, which is 3:4 for an upright
        // screen.
        this.camView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
    }

    public AutoFitTextureView getCamView() {
        return this.camView;
    }

    public Button getTakePhotoBtn() {
        return this.takePhotoBtn;
    }

    public Button getAcceptBtn() {
        return this.acceptBtn;
    }

    public Button getRetakeBtn() {
        return this.retakeBtn;
    }

    public void showStatusAsText() {
        // An invisible button takes no clicks, so it cannot be pressed again while the status
        // shows.
        this.takePhotoBtn.setVisibility(View.INVISIBLE);
        this.statusText.setText(text("Taking photo, please hold still", "Foto wird aufgenommen, bitte ruhig halten"));
        this.statusText.setVisibility(View.VISIBLE);
    }

    public void setSaveText() {
        this.statusText.setText(text("Saving photo", "Foto wird gespeichert"));
        this.statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Frames the band that is kept of the photo: the full width of the preview and half the
     * photo's shorter side, centered along its longer side.
     */
    public void setPhotoViewinCamView(int width, int height) {
        // photoSize must already be set by initCameraLayout here.
        int shorterSide = Math.min(this.photoSize.getWidth(), this.photoSize.getHeight());
        int longerSide = Math.max(this.photoSize.getWidth(), this.photoSize.getHeight());
        // Example: a 1600x1200 photo on a 1080x1440 view gives 1440 * 1200 / 3200 = 540 pixels of
        // band and a top margin of (1440 - 540) / 2 = 450.
        int bandHeight = height * shorterSide / (2 * longerSide);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width, bandHeight,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        frameParams.topMargin = (height - bandHeight) / 2;
        this.photoFrame.setLayoutParams(frameParams);
    }

    public void changeToCheckSignLayout(Bitmap signature) {
        this.signView.setImageBitmap(signature);
        // Replacing the content view detaches the camera screen, and setCamLayout relies on that
        // to put it back.
        this.activity.setContentView(this.checkScreen);
    }
}
