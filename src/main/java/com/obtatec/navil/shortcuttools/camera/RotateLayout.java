package com.obtatec.navil.shortcuttools.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

/**
 * Frame layout that holds the focus indicator. Annotated so RemoteViews may inflate it.
 */
@RemoteViews.RemoteView
public class RotateLayout extends FrameLayout
{
    public RotateLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
