/*
 * Autofocus strategy for one AF mode, available when that mode appears in
 * CONTROL_AF_AVAILABLE_MODES. takePhoto only starts an AF lock; process then advances on each
 * capture result. It waits until AF settles, retries a not-focused lock a limited number of times,
 * then either captures directly or runs AE precapture first. In the precapture case it waits for
 * AE to enter and then leave the precapture state before taking the still photo.
 */
package de.beldazo.plugins.cam.focus;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.Log;

import de.beldazo.plugins.cam.helper.Properties;

public class CameraStrategyAutoFocus extends CameraStrategy
{

  /**
   * Static, so the retry budget is shared by every instance of this class. INACTIVE resets it to
   * 10, and each NOT_FOCUSED_LOCKED takes one off. From 10 that gives nine lockFocus retries (9
   * down to 1); at 0 the capture goes ahead unfocused.
   */
  private static int afFocusTries = 10;
  /**
   * AF mode constant given to the constructor; it drives isAvailable, setAutoFocus and toString.
   */
  private int camMode = -1;

  public CameraStrategyAutoFocus(int camMode)
  {
    this.camMode = camMode;
  }

  @Override
  public void takePhoto()
  {
    // Only starts the AF lock; the capture happens later in process once results report a usable
    // AF state.
    this.lockFocus();
  }

  @Override
  public boolean isAvailable(CameraCharacteristics camCharacs)
  {
    boolean found = false;
    int[] modes = camCharacs.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    for (int mode : modes)
    {
      // No break: the scan finishes the array, and found stays true once any entry matches.
      if (mode == camMode) found = true;
    }
    return found;
  }

  @Override
  public void setAutoFocus(CaptureRequest.Builder requestBuilder)
  {
    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, this.camMode);
  }

  public String toString()
  {
    String name;
    switch (this.camMode)
    {
      case CaptureRequest.CONTROL_AF_MODE_AUTO:
        name = "AutoFocus";
        break;
      case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
        name = "CONTINUOUS";
        break;
      default:
        name = "UNKNOWN [" + this.camMode + "]";
    }
    return super.toString() + "(" + name + ")";
  }

  @Override
  public int process(CaptureResult result)
  {

    switch (camState)
    {

      case STATE_PREVIEW:
      {
        break;
      }
      case STATE_WAIT_LOCK:
      {
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        // A result without an AF state is captured at once, skipping the AE checks below.
        if (afState == null)
        {
          this.captureStillPhoto();
          break;
        }
        // While focusing is still in progress no state is reported (-1)
        //----------------------------------------
        if (afState == CaptureRequest.CONTROL_AF_STATE_INACTIVE)
        {
          // INACTIVE means the trigger has not taken effect yet: restore the retry budget and wait
          // for the next result.
          afFocusTries = 10;
          return -1;
        }
        if (afState == CaptureRequest.CONTROL_AF_STATE_ACTIVE_SCAN) return -1;
        //----------------------------------------
        if ((afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED))
        {
          // Example: the first not-focused lock drops 10 to 9, so lockFocus is sent again. When
          // this reaches 0 or below, control falls through to the capture path.
          afFocusTries = afFocusTries - 1;
          if (afFocusTries > 0)
          {
            Log.i(Properties.getPluginTag(), "Trying to focus " + afFocusTries + " more times.");
            this.lockFocus();
            return -1;
          }
        }
        //----------------------------------------
        if (afState != CaptureRequest.CONTROL_AF_STATE_PASSIVE_UNFOCUSED)
        {
          // Reached for any AF state except PASSIVE_UNFOCUSED; that state leaves camState at
          // WAIT_LOCK and waits for the next result.
          boolean focusIsOk = false;

          // With the camera2 constants (LIMITED 0, FULL 1, LEGACY 2, LEVEL_3 3), this is true for
          // FULL, LEGACY and LEVEL_3, and false for LIMITED or the -1 from detectHardwareLevel.
          if (this.camLevel > 0)
          {
            focusIsOk = afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED;
          }

          // NOT_FOCUSED_LOCKED only gets here once the retry budget above is used up.
          if (focusIsOk ||
              (afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED) ||
              (afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED))
          {
            if (afState != CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)
            {
              Log.i(Properties.getPluginTag(), "Focusing complete. Taking picture.");
            }
            else
            {
              Log.i(Properties.getPluginTag(), "Autofocusing doesn't seem to work. Just taking picture.");
            }

            properties.getP2fCamLayout()
                      .showStatusAsText();

            // No AE state, or AE already converged, means the still can be taken now; any other AE
            // state first runs the precapture sequence.
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED)
            {
              this.camState = STATE_PICTURE_TAKEN;
              this.captureStillPhoto();
              break;
            }
            else
            {
              this.runPrecaptureSequence();
              break;
            }
          }
        }
        break;
      }
      case STATE_WAITING_PRECAPTURE:
      {
        // Waits for AE to report it has entered precapture or needs flash (or reports nothing),
        // then waits for it to leave that state.
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        if (aeState == null
            || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
            || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED)
        {
          this.camState = STATE_WAITING_NON_PRECAPTURE;
        }
        break;
      }
      // The capture follows once AE no longer reports precapture, or reports nothing.
      case STATE_WAITING_NON_PRECAPTURE:
      {
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
        {
          this.camState = STATE_PICTURE_TAKEN;
          this.captureStillPhoto();
        }
        break;
      }
    }

    // Current state; the early waits in WAIT_LOCK return -1 instead.
    return this.camState;
  }
}
