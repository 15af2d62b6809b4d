/*
 * Decodes a QR code with ZXing's QRCodeReader in TRY_HARDER mode, scanning only the left strip of
 * the bitmap (width / 2.5, full height). A decoded code is accepted only when its first three
 * result points lie straight and far enough apart; otherwise a specific error goes to the result
 * handler. On checksum or format errors it falls back to tryEvenHarder, which decodes the stored
 * barcodeList bitmaps as internal calls that report nothing themselves. width, resultPoints and
 * isInternCall carry state from decode into the two checks and getAngle.
 */
package de.beldazo.plugins.cam.helper;

import android.graphics.Bitmap;
import android.util.Log;

import de.beldazo.plugins.cam.CamErrors;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.detector.FinderPattern;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.cordova.CordovaInterface;

@SuppressWarnings("HardCodedStringLiteral")
public class BarcodeReader
{
  /**
   * Width of the strip scanned by the last decode; both checks scale their tolerances by it.
   */
  private int width = -1;
  private int height = -1;

  /**
   * Straightness tolerance as a fraction of width, for example 0.025 * 480 = 12 px.
   */
  private static float XY_DELTA = 0.025F;
  private static float DISTANCE_DELTA = 0.185F;

  String PLUGIN_TAG = null;
  ResultHandler resultHandler = null;
  CordovaInterface cordova = null;
  ResultPoint[] resultPoints = null;
  /**
   * Fallback images for tryEvenHarder; empty by default, in which case the fallback fails at once.
   */
  Vector<Bitmap> barcodeList = new Vector<Bitmap>();
  ImageWorker imageWorker = null;

  /**
   * True only while decode(Bitmap, boolean) runs. It silences resultHandler reports and stops a
   * checksum or format error from starting another fallback round.
   */
  boolean isInternCall = false;
  boolean isDebug = false;
  int angle = 0;

  public BarcodeReader()
  {
    Properties props = Properties.getInstance();
    PLUGIN_TAG = Properties.getPluginTag();
    resultHandler = props.getResultHandler();
    cordova = props.getCordova();
    imageWorker = new ImageWorker();
    isDebug = props.isDebug();
  }

  /* Crops the given bitmaps (all but the last) for multiple bitmap scans */
  public void setBarcodeList(Vector<Bitmap> barcodeList)
  {
    // The caller's vector is kept and its elements are replaced in place, so the caller sees the
    // cropped bitmaps too; the last element stays uncropped.
    this.barcodeList = barcodeList;

    for (int i = 0; i < barcodeList.size() - 1; i++)
    {
      barcodeList.set(i, imageWorker.cropBitmap(barcodeList.get(i)));
    }
  }

  private String decode(Bitmap signBmp, boolean isInternCall)
  {
    // Reset afterwards so later public decode calls report errors again.
    this.isInternCall = isInternCall;
    String photoName = this.decode(signBmp);
    this.isInternCall = false;
    return photoName;
  }

  public String decode(Bitmap signBmp)
  {
    Result result;
    QRCodeReader reader = new QRCodeReader();

    // Example: a 1200 px wide bitmap gives width 480. getPixels then copies columns 0 to 479 of
    // every row with stride 480, so only that left strip is decoded.
    this.width = (int) Math.rint(signBmp.getWidth() / 2.5);
    this.height = signBmp.getHeight();

    int[] signPixels = new int[this.width * this.height];

    //ReduceImageSize
    signBmp.getPixels(signPixels, 0, this.width, 0, 0, this.width, this.height);
    BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(this.width, this.height, signPixels)));

    try
    {
      Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
      hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);

      // Defaulting to TRY_HARDER
      hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

      result = reader.decode(binaryBitmap, hints);
      this.resultPoints = result.getResultPoints();
      // && short-circuits: a tilted code fails with BARCODE_TILTED only, and the size check then
      // never runs.
      if (this.isBarcodeStraight() && this.isBarcodeBigEnough())
      {
        return result.toString();

      }

    }
    catch (NotFoundException nfe)
    {
      Log.e(this.PLUGIN_TAG, "Barcode Error: " + CamErrors.BARCODE_NOT_FOUND);
      if (!isInternCall)
      {
        if (this.isDebug)
        {
          // Debug aid: the failed bitmap is saved with a timestamp name.
          this.imageWorker.saveBitmap(signBmp, "fail_" + System.currentTimeMillis());
        }
        this.resultHandler.fail(CamErrors.BARCODE_NOT_FOUND);
      }
    }
    catch (ChecksumException cse)
    {
      Log.e(this.PLUGIN_TAG, "Barcode Error: " + CamErrors.BARCODE_CHECKSUM_ERROR);
      if (!isInternCall)
      {
        // Only top-level calls fall back; an internal call returns null so tryEvenHarder can try
        // the next bitmap.
        return this.tryEvenHarder();
      }
    }
    catch (FormatException fe)
    {
      Log.e(this.PLUGIN_TAG, "Barcode Error: " + CamErrors.BARCODE_FORMAT_ERROR);
      if (!isInternCall)
      {
        return this.tryEvenHarder();
      }
    }

    // Also reached when the code decoded but failed a check, or when an internal call hit an
    // error.
    return null;
  }

  /**
   * Walks barcodeList from the last index down to 1 and returns the first decode that succeeds;
   * with three bitmaps it tries index 2, then 1. Index 0 is not tried. If none succeeds,
   * BARCODE_NOT_FOUND is reported once.
   */
  public String tryEvenHarder()
  {
    if (!this.barcodeList.isEmpty())
    {
      for (int i = this.barcodeList.size() - 1; i > 0; i--)
      {
        String photoName = this.decode(barcodeList.get(i), true);
        if (photoName != null) return photoName;
      }
      this.resultHandler.fail(CamErrors.BARCODE_NOT_FOUND);
      return null;
    }
    else
    {
      this.resultHandler.fail(CamErrors.BARCODE_NOT_FOUND);
      return null;
    }
  }

  /**
   * Needs at least three result points. The x distance from point 1 to point 2 must be at least
   * 18.5% of the scanned width. For example, a width of 1200 needs 222 px.
   */
  private boolean isBarcodeBigEnough()
  {
    float distanceDelta = BarcodeReader.DISTANCE_DELTA * this.width;

    if (this.resultPoints.length >= 3)
    {
      float distanceX = this.resultPoints[2].getX() - this.resultPoints[1].getX();

      Log.i(this.PLUGIN_TAG, "=====IS_BARCODE_BIG_ENOUGH=====");
      Log.i(this.PLUGIN_TAG, "DISTANCE_X: " + distanceX);
      Log.i(this.PLUGIN_TAG, "DISTANCE_DELTA_CALCULATED: " + distanceDelta);

      if (distanceX >= distanceDelta) return true;
    }
    // Reached with fewer than three points or too small a horizontal distance.
    if (!isInternCall) this.resultHandler.fail(CamErrors.BARCODE_NOT_BIG_ENOUGH);
    return false;
  }

  /**
   * Uses the points from the last successful decode: the angle of the line from point 1 to point 2
   * is atan(dy / |dx|) in degrees, with the sign following dy. Example: dy 10, dx 100 gives about
   * 5.7 degrees; dx 0 gives 0.
   */
  public double getAngle()
  {
    double angle = 0;
    if (this.resultPoints.length == 0) return angle;

    double oppositeSide = this.resultPoints[2].getY() - this.resultPoints[1].getY();
    double adjacentSide = Math.abs(this.resultPoints[2].getX() - this.resultPoints[1].getX());

    if (adjacentSide != 0)
      angle = Math.toDegrees(Math.atan(oppositeSide / adjacentSide));

    return angle;
  }

  private boolean isBarcodeStraight()
  {
    float subX, subY;
    boolean isXStraight = false, isYStraight = false;

    float xyDelta = BarcodeReader.XY_DELTA * this.width;

    for (int i = 0; i < this.resultPoints.length; i++)
    {
      ResultPoint resultPoint = this.resultPoints[i];
      Log.i(this.PLUGIN_TAG, "  [" + i + "]:\t x:" + resultPoint.getX() + "\t y: " + resultPoint.getY() + "\t m: " + (resultPoint instanceof FinderPattern ? ((FinderPattern) resultPoint).getEstimatedModuleSize() : "-"));
    } // for schleife

    if (this.resultPoints.length >= 3)
    {
      // Example with width 480 (tolerance 12): subX 5 passes, while subY -20 fails, so the code
      // counts as tilted.
      subX = this.resultPoints[0].getX() - this.resultPoints[1].getX();
      subY = this.resultPoints[1].getY() - this.resultPoints[2].getY();

      Log.i(this.PLUGIN_TAG, "=====IS_BARCODE_STRAIGHT=====");
      Log.i(this.PLUGIN_TAG, "XY_DELTA: " + xyDelta);
      Log.i(this.PLUGIN_TAG, "SUB_X: " + subX);
      Log.i(this.PLUGIN_TAG, "SUB_Y: " + subY);

      if (subX <= xyDelta && subX >= -xyDelta) isXStraight = true;
      if (subY <= xyDelta && subY >= -xyDelta) isYStraight = true;
      if (isXStraight && isYStraight) return true;
    }
    // Also reached with fewer than three result points.
    if (!isInternCall) this.resultHandler.fail(CamErrors.BARCODE_TILTED);
    return false;

  }

}
