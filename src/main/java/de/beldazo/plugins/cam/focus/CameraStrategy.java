/*
 * Drives a camera2 preview and still capture, with subclasses supplying the focus mode and a
 * process() state machine. getBestStrategy picks the first strategy the device supports. Then init
 * stores the device, photo reader and characteristics, createCameraPreview builds the preview
 * builder for a surface, and startCameraPreview adds flash, focus and JPEG quality and starts a
 * repeating request. Every result on the shared capture callback goes to process(), which reads
 * camState. lockFocus and runPrecaptureSequence set camState and send one-shot requests;
 * captureStillPhoto stops the preview and captures into the ImageReader, and unlockFocus brings
 * the preview back.
 */
package de.beldazo.plugins.cam.focus;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.util.Log;
import android.view.Surface;

import de.beldazo.plugins.cam.CamErrors;
import de.beldazo.plugins.cam.helper.Properties;

@SuppressWarnings("HardCodedStringLiteral")
public abstract class CameraStrategy
{
  /**
   * One callback serves the repeating preview and every one-shot trigger request, so each
   * completed frame advances the subclass state machine through process.
   */
  private CameraCaptureSession.CaptureCallback camCaptureSessionCallback = new CameraCaptureSession.CaptureCallback()
  {
    @Override
    public void onCaptureCompleted(final CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
    {
      super.onCaptureCompleted(session, request, result);
      // The state value that process returns is not used here.
      process(result);
    }
  };

  //STATES
  protected static final int STATE_PREVIEW = 0;
  /**
   * STATE_WAIT_LOCK is set by lockFocus and STATE_WAITING_PRECAPTURE by runPrecaptureSequence; the
   * last two states are set only inside subclass process implementations.
   */
  protected static final int STATE_WAIT_LOCK = 1;
  protected static final int STATE_WAITING_PRECAPTURE = 2;
  protected static final int STATE_WAITING_NON_PRECAPTURE = 3;
  protected static final int STATE_PICTURE_TAKEN = 4;
  /**
   * -1 until startCameraPreview or unlockFocus sets STATE_PREVIEW.
   */
  protected int camState = -1;

  protected ImageReader photoReader;
  protected CameraCharacteristics camCharacs;
  /**
   * Hardware level from detectHardwareLevel, or -1 for a level outside the four it recognises;
   * subclasses test it when judging passive focus.
   */
  protected int camLevel;
  /**
   * Built once in startCameraPreview before any trigger is set on the builder, so resuming the
   * preview with it sends no AF or AE trigger.
   */
  protected CaptureRequest camPreviewCaptureRequest;
  /**
   * Mutated by lockFocus, unlockFocus and runPrecaptureSequence; a trigger set here stays set and
   * is sent again by every later build until overwritten.
   */
  protected CaptureRequest.Builder camPreviewCaptureRequestBuilder;
  protected CameraDevice device;
  protected Properties properties;
  protected CameraCaptureSession captureSession;

  public int getCamState()
  {
    return camState;
  }

  public void setCamState(int camState)
  {
    this.camState = camState;
  }

  public abstract boolean isAvailable(CameraCharacteristics camCharacs);

  public abstract void setAutoFocus(CaptureRequest.Builder requestBuilder);

  public abstract void takePhoto();

  public abstract int process(CaptureResult result);

  /**
   * Array order is the priority: manual focus first, then continuous-picture AF, then plain AF.
   * Each call makes fresh instances and returns the first one whose isAvailable accepts the
   * characteristics; a RuntimeException is thrown when none does.
   */
  public static CameraStrategy getBestStrategy(CameraCharacteristics camCharacs)
  {
    CameraStrategy[] strategies = new CameraStrategy[]{
        new CameraStrategyManualFocus(),
        new CameraStrategyAutoFocus(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE),
        new CameraStrategyAutoFocus(CaptureRequest.CONTROL_AF_MODE_AUTO),

    };
    // Search for a valid Strategy
    for (CameraStrategy strat : strategies)
    {
      if (strat.isAvailable(camCharacs))
      {
        Log.i(Properties.getPluginTag(), strat.toString());
        return strat;
      }
    }
    // Strategy could not be found
    throw new RuntimeException("No valid CameraStrategy found. Your Device is not supported!");
  }

  @Override
  public String toString()
  {
    return this.getClass()
               .getName();
  }

  /**
   * Must run before startCameraPreview and captureStillPhoto, which read camCharacs, properties
   * and device.
   */
  public void init(CameraDevice device, ImageReader photoReader, final CameraCharacteristics camCharacs)
  {
    this.device = device;
    this.photoReader = photoReader;
    properties = Properties.getInstance();
    this.camCharacs = camCharacs;
    // Must follow the camCharacs assignment, because detectHardwareLevel reads this.camCharacs.
    this.camLevel = this.detectHardwareLevel();
  }

  private int detectHardwareLevel()
  {
    int camLevel = this.camCharacs.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

    switch (camLevel)
    {
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
        Log.i(Properties.getPluginTag(), "LEVEL: LIMITED");
        break;
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
        Log.i(Properties.getPluginTag(), "LEVEL: FULL");
        break;
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
        Log.i(Properties.getPluginTag(), "LEVEL: LEGACY");
        break;
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
        Log.i(Properties.getPluginTag(), "LEVEL: 3");
        break;
      default:
        // Any level not in the four cases above, for example one added by a later platform, is
        // stored as -1.
        camLevel = -1;
        Log.i(Properties.getPluginTag(), "No supported Hardware Level found ?");
        break;
    }
    return camLevel;
  }

  /**
   * With a flash unit present, this forces AE to always flash and turns the torch on. Without one,
   * it reports FLASH_IS_MISSING but returns normally, so the caller goes on building and sending
   * its request.
   */
  private void setFlashLight(CaptureRequest.Builder requestBuilder)
  {
    // CONTROL_AE_MODE sollte gesetzt sein !!
    if (this.camCharacs.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
    {
      requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);

      requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
    }
    else
    {
      this.properties.getResultHandler()
                     .fail(CamErrors.FLASH_IS_MISSING);
    }
  }

  private void setAutoWhiteBalancing(CaptureRequest.Builder requestBuilder)
  {
  }

  /**
   * Builds a one-shot still request that targets only the ImageReader surface, with the same flash
   * and focus setup as the preview. The image itself arrives through the reader. Whether the
   * capture completes or fails, unlockFocus restarts the preview.
   */
  protected void captureStillPhoto()
  {
    try
    {
      CaptureRequest.Builder captureStillBuilder = this.device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      captureStillBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);

      // TODO Richtige Orientation mitgeben
      captureStillBuilder.set(CaptureRequest.JPEG_ORIENTATION, 90);

      // Flash-FÃ¤hig und Weissabgleich immer noetig
      this.setFlashLight(captureStillBuilder);
      this.setAutoWhiteBalancing(captureStillBuilder);

      // Subclass hook: the still request uses the same AF mode as the preview.
      this.setAutoFocus(captureStillBuilder);

      captureStillBuilder.addTarget(this.photoReader.getSurface());

      CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback()
      {
        @Override
        public void onCaptureFailed(final CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
        {
          super.onCaptureFailed(session, request, failure);
          // Preview is resumed before the failure is reported, so the camera keeps running after a
          // failed shot.
          unlockFocus();
          properties.getResultHandler()
                    .fail(CamErrors.TAKE_PICTURE_FAILED);
        }

        @Override
        public void onCaptureCompleted(final CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {
          super.onCaptureCompleted(session, request, result);
          unlockFocus();
        }
      };

      // Stops the preview repeating request, so its frames no longer reach process while the still
      // capture is in flight.
      this.captureSession.stopRepeating();
      this.captureSession.capture(captureStillBuilder.build(), captureCallback, null);

    }
    catch (CameraAccessException e)
    {
      e.printStackTrace();
      this.properties.getResultHandler()
                     .fail(CamErrors.NO_ACCESS);
    }
  }

  /**
   * Sends one AF-cancel request, then resumes the stored preview request. Requires
   * startCameraPreview to have built camPreviewCaptureRequest.
   */
  public void unlockFocus()
  {
    try
    {
      // Cancels the AF lock that lockFocus started. The builder keeps CANCEL afterwards, so
      // capture() sends a cancel until lockFocus sets START again.
      this.camPreviewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

      // The cancel is sent as a single request before the repeating preview resumes; its result
      // still passes through process, in whatever camState is current.
      this.captureSession.capture(this.camPreviewCaptureRequestBuilder.build(), this.camCaptureSessionCallback, null);

      // After this, the camera will go back to the normal state of
      // preview.
      this.camState = STATE_PREVIEW;

      /** Resume Preview **/
      this.captureSession.setRepeatingRequest(this.camPreviewCaptureRequest, camCaptureSessionCallback, null);
    }
    catch (CameraAccessException e)
    {
      e.printStackTrace();
      this.properties.getResultHandler()
                     .fail(CamErrors.NO_ACCESS);
    }
  }

  // Submits the current preview request once, e.g. to start the capture sequence
  public void capture()
  {
    try
    {
      // Builds from the shared builder, so whatever trigger was last set on it (AF start, AF
      // cancel or AE precapture start) is sent again.
      this.captureSession.capture(this.camPreviewCaptureRequestBuilder.build(), this.camCaptureSessionCallback, null);
    }
    catch (CameraAccessException e)
    {
      e.printStackTrace();
      this.properties.getResultHandler()
                     .fail(CamErrors.NO_ACCESS);
    }
  }

  public void lockFocus()
  {
    // camState is set before the request goes out, so results from the trigger request are handled
    // as WAIT_LOCK.
    this.camState = STATE_WAIT_LOCK;
    this.camPreviewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
    this.capture();
  }

  /**
   * First of two setup steps, run before a session exists. startCameraPreview completes the
   * builder and starts the preview.
   */
  public void createCameraPreview(Surface camPreviewSurface) throws CameraAccessException
  {
    // Replacing the builder drops any trigger settings on the previous one; init must have set
    // device first.
    this.camPreviewCaptureRequestBuilder = this.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
    this.camPreviewCaptureRequestBuilder.addTarget(camPreviewSurface);
  }

  /**
   * Starts AE precapture metering. The builder keeps PRECAPTURE_TRIGGER_START afterwards, so later
   * one-shot requests built from it, such as the AF cancel in unlockFocus, carry it too.
   */
  protected void runPrecaptureSequence()
  {
    try
    {
      // This is how to tell the camera to trigger.
      this.camPreviewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
      // Tell #camCaptureSessionCallback to wait for the precapture sequence to be set.
      this.camState = STATE_WAITING_PRECAPTURE;
      this.captureSession.capture(this.camPreviewCaptureRequestBuilder.build(), this.camCaptureSessionCallback, null);
    }
    catch (CameraAccessException e)
    {
      e.printStackTrace();
      this.properties.getResultHandler()
                     .fail(CamErrors.NO_ACCESS);
    }
  }

  /**
   * The one-shot methods use whichever session was assigned last, here or in startCameraPreview.
   */
  public void setCaptureSession(CameraCaptureSession session)
  {
    this.captureSession = session;
  }

  /**
   * Needs init and createCameraPreview to have run first, since it reads camCharacs, properties
   * and the builder. photoQuality goes into JPEG_QUALITY, which camera2 takes as 1 to 100.
   */
  public void startCameraPreview(CameraCaptureSession session, byte photoQuality)
  {
    this.setFlashLight(this.camPreviewCaptureRequestBuilder);
    this.setAutoWhiteBalancing(this.camPreviewCaptureRequestBuilder);

    // Foucs-Mode for Preview
    this.setAutoFocus(this.camPreviewCaptureRequestBuilder);

    // JPEG-Quality
    this.camPreviewCaptureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, photoQuality);

    // Snapshot taken after flash, focus and quality are set; later builder changes do not reach
    // the repeating preview.
    this.camPreviewCaptureRequest = this.camPreviewCaptureRequestBuilder.build();
    this.captureSession = session;

    try
    {
      // Set before the repeating request starts, so the first preview results are handled as
      // STATE_PREVIEW.
      this.camState = STATE_PREVIEW;
      this.captureSession.setRepeatingRequest(this.camPreviewCaptureRequest, this.camCaptureSessionCallback, null);
    }
    catch (CameraAccessException e)
    {
      e.printStackTrace();
      this.properties.getResultHandler()
                     .fail(CamErrors.NO_ACCESS);
    }
  }
}
