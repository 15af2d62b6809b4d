/*
 * Works on the .jpg files directly in the activity's files directory. It removes the fail_
 * pictures, lists all the files as file URIs and deletes one by URI through ImageWorker.
 */
package de.beldazo.plugins.cam.helper;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

import org.json.JSONArray;

/**
 * The calls that work on the saved photos in the app's files directory.
 */
public class AdditionalCommands
{
  private Activity activity = null;

  public AdditionalCommands(Activity activity)
  {
    this.activity = activity;
  }

  /**
   * Deletes the pictures that BarcodeReader keeps in debug mode when no barcode is found.
   */
  public void removeFailedPictures()
  {
    for (File photo : this.listPhotos())
    {
      if (photo.getName().startsWith("fail_"))
      {
        photo.delete();
      }
    }
  }

  public JSONArray listSignatures()
  {
    JSONArray uris = new JSONArray();
    for (File photo : this.listPhotos())
    {
      uris.put(Uri.fromFile(photo).toString());
    }
    return uris;
  }

  /**
   * Returns 0 when deleted, -1 when there is no such file, -2 when the delete fails.
   */
  public int deleteFileByUri(String uri)
  {
    return new ImageWorker().deleteBitmap(uri);
  }

  private File[] listPhotos()
  {
    File[] photos = this.activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".jpg"));
    // listFiles gives null when the directory cannot be read; that becomes an empty array, so
    // callers just loop over nothing.
    return photos == null ? new File[0] : photos;
  }
}
