package com.obtatec.navil.shortcuttools.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view type that ImageScaleActivity holds the shown picture as.
 */
public class MyImageView extends ImageView
{
    public MyImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
