/*
 * Checks the camera permission and, when it is missing, starts the system request. The user's
 * answer reaches the activity later under request code 1; the constructor does not wait for it.
 */
package de.beldazo.plugins.cam.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Asks the user for the camera permission when the app does not hold it yet.
 */
public class Permissions
{
  private static final int CAMERA_REQUEST = 1;

  public Permissions(Activity activity)
  {
    if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
    {
      activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
    }
  }
}
