/*
 * Stand-in for the camera device (the hardware), for tests and the host example only.
 * It registers a back camera with Robolectric's ShadowCameraManager, answers every capture request
 * with a result in which focus is locked and exposure has converged, and delivers the bytes of a
 * given image file as the still JPEG to the listener of the photo's ImageReader.
 * It computes nothing of the plugin's own work. Its shadows are listed in robolectric.properties.
 */
package de.beldazo.plugins.cam;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

public final class CameraStandIn {

    /** The camera's own format code for JPEG sizes in the stream map. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    /** What the camera sees: the image file delivered as the still JPEG. */
    private static File photo = null;
    private static ImageReader photoReader = null;
    private static ImageReader.OnImageAvailableListener photoListener = null;
    /** Whether the last still image handed out has not been closed yet. */
    private static boolean photoHeld = false;

    private CameraStandIn() {
    }

    /**
     * Registers a back camera with autofocus, flash and 1600x1200 JPEG photos that sees the file.
     */
    public static void install(Context context, File photoFile) {
        photo = photoFile;
        addCamera(context, "0", CameraCharacteristics.LENS_FACING_BACK, new Size(1600, 1200));
    }

    /**
     * Registers a camera with autofocus, flash, the given JPEG sizes and 4:3 preview sizes.
     */
    public static void addCamera(Context context, String id, int lensFacing, Size... jpegSizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[]{CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1440, 1080))
                .addOutputSize(new Size(640, 480));
        for (Size jpegSize : jpegSizes) {
            streams.addOutputSize(HAL_PIXEL_FORMAT_BLOB, jpegSize);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        ShadowCameraManager cameraManager = Shadow.extract(context.getSystemService(CameraManager.class));
        cameraManager.addCamera(id, characteristics);
    }

    /** Whether the plugin still holds the last still image, which blocks the next one. */
    public static boolean isPhotoHeld() {
        return photoHeld;
    }

    /**
     * The opened camera: like the hardware's, it calls back on the caller's looper when no handler
     * is given.
     */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /**
     * The capture session of the camera: each capture gets its result on the main looper, and a
     * still capture also fills the photo's ImageReader.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl session;

        @Implementation
        protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
            final boolean isStill = Integer.valueOf(CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE)
                    .equals(request.get(CaptureRequest.CONTROL_CAPTURE_INTENT));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isStill) {
                        photoListener.onImageAvailable(photoReader);
                    }
                    callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder()
                            .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                            .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                            .build());
                }
            });
            return 1;
        }
    }

    /**
     * The photo's ImageReader: it remembers its listener and hands out the image file as JPEG.
     */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Reader extends ShadowNativeImageReader {
        @RealObject
        private ImageReader reader;

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            photoReader = this.reader;
            photoListener = listener;
        }

        @Implementation
        protected Image acquireNextImage() throws IOException {
            photoHeld = true;
            return new JpegImage(Files.readAllBytes(photo.toPath()));
        }
    }

    /** A JPEG image: one plane that holds the file's bytes. */
    private static class JpegImage extends Image {
        private final byte[] bytes;
        private final BitmapFactory.Options bounds = new BitmapFactory.Options();

        JpegImage(byte[] bytes) {
            this.bytes = bytes;
            this.bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, this.bounds);
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return this.bounds.outWidth;
        }

        @Override
        public int getHeight() {
            return this.bounds.outHeight;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(JpegImage.this.bytes);
                }
            }};
        }

        @Override
        public void close() {
            photoHeld = false;
        }
    }
}
