/*
 * Sorts the camera's output sizes into those that match the wanted aspect ratio and lie within the
 * max size, then picks among them by area. Other sizes are chosen only when no size qualifies.
 */
package de.beldazo.plugins.cam.ui;

import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Chooses the preview size for the AutoFitTextureView.
 */
public class AutoFitTextureViewStrategy {

    private AutoFitTextureViewStrategy() {
    }

    /**
     * Of the choices with the aspect ratio given that fit within the max size, returns the smallest
     * one that is at least as big as the view, else the largest one. Without any such choice the
     * first choice is returned.
     */
    public static Size chooseOptimalSize(Size[] choices, int viewWidth, int viewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<Size>();
        List<Size> tooSmall = new ArrayList<Size>();
        for (Size choice : choices) {
            // Cross-multiplied in long instead of divided, so ratios compare exactly and large
            // sizes cannot overflow; 1440x1080 matches 4:3 because 1080*4 equals 1440*3.
            boolean sameRatio = (long) choice.getHeight() * aspectRatio.getWidth() == (long) choice.getWidth() * aspectRatio.getHeight();
            if (sameRatio && choice.getWidth() <= maxWidth && choice.getHeight() <= maxHeight) {
                if (choice.getWidth() >= viewWidth && choice.getHeight() >= viewHeight) {
                    bigEnough.add(choice);
                } else {
                    tooSmall.add(choice);
                }
            }
        }

        Comparator<Size> byArea = new Comparator<Size>() {
            @Override
            public int compare(Size s1, Size s2) {
                return Long.signum((long) s1.getWidth() * s1.getHeight() - (long) s2.getWidth() * s2.getHeight());
            }
        };
        if (!bigEnough.isEmpty()) {
            return Collections.min(bigEnough, byArea);
        }
        if (!tooSmall.isEmpty()) {
            return Collections.max(tooSmall, byArea);
        }
        // With no qualifying size the first choice is returned as it is, so choices must not be
        // empty.
        return choices[0];
    }
}
