package com.obtatec.navil.shortcuttools.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RemoteViews;

/**
 * The thumbnail of the last picture. Annotated so RemoteViews may inflate it.
 */
@RemoteViews.RemoteView
public class RotateImageView extends ImageView
{
    public RotateImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap)
    {
        setImageBitmap(bitmap);
    }
}
