package com.obtatec.navil.shortcuttools.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Environment;

/**
 * Camera helpers shared by the frame and the focus manager.
 */
public class Util
{
    private static final int BACK_CAMERA_ID = 0;

    public static int clamp(int x, int min, int max)
    {
        if (x > max)
        {
            return max;
        }
        if (x < min)
        {
            return min;
        }
        return x;
    }

    public static void rectFToRect(RectF rectF, Rect rect)
    {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Turns the preview and the saved picture of the back camera for a device orientation in
     * degrees.
     */
    public static void setOrientation(int orientation, Camera camera, Camera.Parameters parameters)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(BACK_CAMERA_ID, info);
        camera.setDisplayOrientation(getDisplayOrientation(orientation));
        parameters.setRotation((info.orientation + orientation) % 360);
    }

    /**
     * The clockwise turn that setOrientation gives the back camera's preview for a device
     * orientation in degrees.
     */
    public static int getDisplayOrientation(int orientation)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(BACK_CAMERA_ID, info);
        return (info.orientation - orientation + 360) % 360;
    }

    /**
     * True when external storage is mounted and writable.
     */
    public static boolean hasStorage(Context context)
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().canWrite();
    }
}
