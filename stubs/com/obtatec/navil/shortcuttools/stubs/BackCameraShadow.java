package com.obtatec.navil.shortcuttools.stubs;

import android.hardware.Camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's back camera (a device). Robolectric's camera reports no zoom ratios
 * and no camera info, and hands takePicture an empty picture. This one reports zoom ratios
 * ascending in hundredths at zoom 0 and the back camera's info as a real camera does, runs with
 * a copy of the settings it is handed, and its takePicture stops the preview and hands the JPEG
 * callback a real JPEG of the set picture size.
 */
@Implements(Camera.class)
public class BackCameraShadow extends ShadowCamera {
    private static final int BACK_CAMERA_ORIENTATION = 90;
    private static final int MAX_ZOOM = 12;
    private static final int ZOOM_STEP = 25;

    @RealObject private Camera realCamera;
    private String applied;

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        cameraInfo.orientation = BACK_CAMERA_ORIENTATION;
    }

    /**
     * As a real camera, it hands out a copy of the settings it runs with, and runs with a copy of
     * what setParameters hands it.
     */
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        if (applied == null) {
            Camera.Parameters defaults = super.getParameters();
            StringBuilder ratios = new StringBuilder("100");
            for (int zoom = 1; zoom <= MAX_ZOOM; zoom++) {
                ratios.append(',').append(100 + zoom * ZOOM_STEP);
            }
            defaults.set("zoom-supported", "true");
            defaults.set("max-zoom", MAX_ZOOM);
            defaults.set("zoom-ratios", ratios.toString());
            defaults.setZoom(0);
            applied = defaults.flatten();
        }
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, realCamera));
        copy.unflatten(applied);
        return copy;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        applied = parameters.flatten();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        stopPreview();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            Camera.Size size = getParameters().getPictureSize();
            jpeg.onPictureTaken(jpeg(size.width, size.height), realCamera);
        }
    }

    private static byte[] jpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
