/*
 * Collects the integer error codes that the plugin hands to its failure callbacks, so Java and web
 * code agree on one number per kind of failure. Zero marks a cancelled photo and negative values
 * mark failures: camera setup uses -1 to -8, barcode checks use -10 to -14, and -100 covers camera
 * errors that fit no other code.
 */
package de.beldazo.plugins.cam;

/**
 * Constants containing all the error codes.
 */
public final class CamErrors {
	/**
	 * Photo process cancelled.
	 */
	public static final int TAKE_PICTURE_CANCELED 				=	  0;
	/**
	 * Photo process failed.
	 */
	public static final int TAKE_PICTURE_FAILED 				=	-1;
	/**
	 * Cannot access camera device.
	 * Returned in p2fCam openCamera() and createCameraPreviewSession().
	 */
	public static final int NO_ACCESS 				      			=	-2;
	/**
	 * Camera configuration failed.
	 * Returned in p2fCam CameraCaptureSession.StateCallback.
	 */
	public static final int CONFIGURATION_FAILED        		=	-3;
	/**
	 * Opening the camera failed as it is already in use or not permitted.
	 * Returned in p2fCam openCamera().
	 */
	public static final int ALREADY_IN_USE                    	=	-4;
	/**
	 * Required autofocus support is missing.
	 */
	public static final int AF_IS_MISSING                    	=	-5;
	/**
	 * Required auto-white balance support is missing.
	 */
	public static final int AWB_IS_MISSING                    	=	-6;
	/**
	 * Required flash is missing.
	 */
	public static final int FLASH_IS_MISSING                    =	-7;
	/**
	 * Camera photo size is too small.
	 * Returned in p2fCam chooseCameraSize().
	 */
	public static final int NO_SUPPORTED_SIZE                   = 	-8;
	/**
	 * No barcode detected.
	 * Returned in p2fCam.PhotoSaver.
	 */
	public static final int BARCODE_NOT_FOUND					= -10;
	/**
	 * Barcode is not horizontal.
	 */
	public static final int BARCODE_TILTED						= -11;
	/**
	 * Barcode checksum is incorrect.
	 */
	public static final int BARCODE_CHECKSUM_ERROR 				= -12;
	/**
	 * Barcode has an incorrect format.
	 */
	public static final int BARCODE_FORMAT_ERROR  				= -13;
	/**
	 * Barcode is detected, but not big enough.
	 */
	public static final int BARCODE_NOT_BIG_ENOUGH				= -14;
	/**
	 * An unknown / undefined error occurred.
	 * Returned in p2fCam CameraDevice.StateCallback.
	 */
	public static final int UNKNOWN								= -100;

	/**
	 * The private constructor means no instances can be made, so every code is read statically,
	 * for example CamErrors.BARCODE_NOT_FOUND. Because the class is final, no subclass can add to
	 * these codes.
	 */
	private CamErrors()
	{
		// No instances.
	}
}
