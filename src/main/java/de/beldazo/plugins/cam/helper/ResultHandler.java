/*
 * Answers one call's Cordova callback and then finishes the registered photo screen. When no
 * screen has been registered, only the callback is answered.
 */
package de.beldazo.plugins.cam.helper;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/**
 * Sends the result of a call to its callback. In the open flow the photo screen is registered
 * and closed with the result.
 */
public class ResultHandler
{
  private CallbackContext callbackContext = null;
  private Activity photoActivity = null;

  public ResultHandler(CallbackContext callbackContext)
  {
    this.callbackContext = callbackContext;
  }

  public void setActivity(Activity photoActivity)
  {
    this.photoActivity = photoActivity;
  }

  public void success(JSONObject result)
  {
    // The callback is answered before the screen is asked to finish.
    this.callbackContext.success(result);
    this.closeActivity();
  }

  public void fail(int code)
  {
    this.callbackContext.error(code);
    this.closeActivity();
  }

  /**
   * Finishes on the UI thread, as results also come from the camera's background thread.
   */
  private void closeActivity()
  {
    // Copied into a final local for the Runnable, which then holds the screen registered at this
    // moment.
    final Activity activity = this.photoActivity;
    if (activity != null)
    {
      activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          activity.finish();
        }
      });
    }
  }
}
