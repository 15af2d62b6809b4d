package de.beldazo.plugins.cam.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CordovaInterface;

public class ImageWorker
{
  CordovaInterface cordova = null;

  public ImageWorker()
  {
    Properties props = Properties.getInstance();
    cordova = props.getCordova();
  }

  /**
   * The band is centred, since (2W - H) / 4 equals (W - H/2) / 2. Landscape input gives an H/2 by
   * H region rotated 90 degrees; portrait input gives a W by W/2 region without rotation.
   */
  public Bitmap cropBitmap(Bitmap completeBmp)
  {
    Bitmap croppedSignature;
    //TODO Detect Portrait or Landscape Mode
    if (completeBmp.getWidth() >= completeBmp.getHeight())
    {
      Matrix matrix = new Matrix();
      matrix.postRotate(90);
      // Example 1600x1200: offset (3200 - 1200) / 4 = 500, so columns 500 to 1099 at full height,
      // rotated to 1200x600.
      int offset = (completeBmp.getWidth() * 2 - completeBmp.getHeight()) / 4;
      croppedSignature = Bitmap.createBitmap(
          completeBmp,
          offset, // x-Offset
          0, // y-Offset
          completeBmp.getHeight() / 2, // new Width
          completeBmp.getHeight(), // new Height
          matrix, //Matrix(T)
          true
      );
    }
    else
    {
      // Example 1200x1600: offset (3200 - 1200) / 4 = 500, so rows 500 to 1099 at full width,
      // giving 1200x600.
      int offset = (completeBmp.getHeight() * 2 - completeBmp.getWidth()) / 4;
      croppedSignature = Bitmap.createBitmap(
          completeBmp,
          0, // x-Offset
          offset, // y-Offset
          completeBmp.getWidth(), // new Width
          completeBmp.getWidth() / 2 // new Height
      );
    }
    return croppedSignature;
  }

  public String saveBitmap(Bitmap bm, String name)
  {
    // Defaults to JPEG quality 100.
    return this.saveBitmap(bm, name, 100);
  }

  public String saveBitmap(Bitmap bm, String name, int quality)
  {
    try
    {
      // openFileOutput with MODE_PRIVATE writes into the app's files directory, which is the
      // directory the returned path names. Errors are only printed, and the path is returned even
      // when writing failed.
      FileOutputStream photoOutputStream = this.cordova.getActivity()
                                                       .getApplicationContext()
                                                       .openFileOutput(name + ".jpg", Context.MODE_PRIVATE);
      bm.compress(Bitmap.CompressFormat.JPEG, quality, photoOutputStream);
      photoOutputStream.close();
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    return this.cordova.getActivity().getFilesDir().toString() + "/" + name + ".jpg";
  }

  public Bitmap scaleBitmap(Bitmap bm)
  {
    int bmWidth = bm.getWidth(), bmHeight = bm.getHeight();

    // Any other width, smaller or larger, is scaled to 1200 keeping the aspect ratio. Example:
    // 3000x2000 gives ratio 2.5 and a 1200x800 result.
    if (bmWidth != 1200)
    {
      float ratio = bmWidth / 1200f;
      bmWidth = 1200;
      bmHeight = (int) (bmHeight / ratio);
      bm = Bitmap.createScaledBitmap(bm, bmWidth, bmHeight, true);

    }

    return bm;
  }

  public int deleteBitmap(String uriToDelete)
  {
    if (uriToDelete.startsWith("file://"))
    {
      uriToDelete = uriToDelete.substring(7, uriToDelete.length());
    }
    File photoToDelete = new File(uriToDelete);
    // Returns -1 when the file is missing, -2 when deletion fails, and 0 on success.
    if (!photoToDelete.exists()) return -1;
    if (!photoToDelete.delete()) return -2;

    return 0;
  }

  public Bitmap punchBarcodeFromBitmap(Bitmap bm)
  {
    Bitmap croppedBM = this.cropBitmap(bm);
    // Keeps the left half of the crop; a 1200x600 crop gives 600x600.
    return Bitmap.createBitmap(croppedBM, 0, 0, (croppedBM.getWidth() / 2), croppedBM.getHeight());
  }
}
