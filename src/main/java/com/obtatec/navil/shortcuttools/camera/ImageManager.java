/*
 * Stores a captured JPEG as a file in a given folder and registers it in the media store so it can
 * be reached by Uri. addImage writes the bytes first and then reads the orientation back from the
 * written file's EXIF data. Only after that does it build the media store row. As a result, the
 * row's orientation matches the file, and the same value reaches the caller through degree[0].
 */
package com.obtatec.navil.shortcuttools.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.obtatec.navil.shortcuttools.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves pictures into the camera folder and the media store.
 */
public class ImageManager
{
    public static String getImageBucketName(Context context)
    {
        return new File(Environment.getExternalStorageDirectory(),
                context.getString(R.string.camera_directory)).getPath();
    }

    /**
     * Writes the JPEG to directory/filename, puts its EXIF rotation in degree[0] and inserts its
     * media store row, whose _data is the file's path. Returns the row's Uri.
     */
    public static Uri addImage(ContentResolver cr, String title, long dateTaken, Location location,
            String directory, String filename, Bitmap source, byte[] jpegData, int[] degree)
            throws IOException
    {
        File dir = new File(directory);
        // The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
        // constructor throws instead.
        dir.mkdirs();
        File file = new File(dir, filename);
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(jpegData);
        }
        finally
        {
            // Closing in finally frees the file handle even when write fails. The IOException
            // still propagates.
            out.close();
        }
        // degree must have at least one element. It is the out-parameter that hands the rotation
        // back to the caller.
        degree[0] = getExifOrientation(file.getPath());

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, degree[0]);
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // Without a location, the row has no coordinates.
        if (location != null)
        {
            values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
        }
        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static int getExifOrientation(String path) throws IOException
    {
        // A file with no orientation tag reads as ORIENTATION_NORMAL and therefore maps to 0.
        int orientation = new ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Mirrored and transposed orientations also land here, as 0 degrees.
            default:
                return 0;
        }
    }
}
