/*
 * Provides one focus strategy. It is usable only on a lens that can focus and lists AF off among
 * its modes. It then fixes the focus near the form and captures on the first press without waiting
 * for AF.
 */
package de.beldazo.plugins.cam.focus;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

/**
 * AF off and a fixed focus distance for a form held about 30 cm in front of the lens. takePhoto
 * captures at once, so there is no state to wait for.
 */
public class CameraStrategyManualFocus extends CameraStrategy
{
  /**
   * Focus distance in diopters (1 / metres).
   */
  private static final float FORM_FOCUS_DISTANCE = 1 / 0.3F;

  @Override
  public boolean isAvailable(CameraCharacteristics camCharacs)
  {
    Float minFocusDistance = camCharacs.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
    int[] modes = camCharacs.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    // A minimum focus distance of 0 marks a fixed-focus lens, which has no distance to set.
    if (minFocusDistance == null || minFocusDistance <= 0 || modes == null) return false;

    for (int mode : modes)
    {
      if (mode == CaptureRequest.CONTROL_AF_MODE_OFF) return true;
    }
    return false;
  }

  /**
   * The distance is limited to the closest one the lens can focus on.
   */
  @Override
  public void setAutoFocus(CaptureRequest.Builder requestBuilder)
  {
    // Unboxed without a null check, so this needs isAvailable to have returned true for these
    // characteristics.
    float minFocusDistance = this.camCharacs.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
    // In diopters the larger value is the closer distance. A lens reaching 10 (10 cm) gets 3.33
    // (30 cm), while one reaching only 2.5 gets 2.5, its closest 40 cm.
    requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, Math.min(FORM_FOCUS_DISTANCE, minFocusDistance));
  }

  @Override
  public void takePhoto()
  {
    this.camState = STATE_PICTURE_TAKEN;
    this.captureStillPhoto();
  }

  @Override
  public int process(CaptureResult result)
  {
    return this.camState;
  }
}
