/*
 * Shrinks the measured size of a TextureView to the set width:height ratio inside the space the
 * parent offers. It takes the whole space while no ratio is set.
 */
package de.beldazo.plugins.cam.ui;

import android.content.Context;
import android.view.TextureView;

/**
 * The camera preview. It keeps the aspect ratio that is set, within the space it is given.
 */
public class AutoFitTextureView extends TextureView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context) {
        super(context);
    }

    public void setAspectRatio(int width, int height) {
        this.ratioWidth = width;
        this.ratioHeight = height;
        // Measures again so that the new ratio takes effect.
        requestLayout();
    }

    /**
     * True when the surface for the preview exists, e.g. when the screen comes back after a pause.
     */
    public boolean isReady() {
        return isAvailable();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (this.ratioWidth == 0 || this.ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width < height * this.ratioWidth / this.ratioHeight) {
            setMeasuredDimension(width, width * this.ratioHeight / this.ratioWidth);
        } else {
            setMeasuredDimension(height * this.ratioWidth / this.ratioHeight, height);
        }
    }
}
