/*
 * Declares a TextureView subclass marked @RemoteViews.RemoteView so RemoteViews layouts may
 * include it; each constructor only forwards its arguments to TextureView.
 */
package com.obtatec.navil.shortcuttools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
public class CTextureView extends TextureView 
{
    public CTextureView(Context context, AttributeSet attrs, int defStyle) 
    {
       super(context, attrs, defStyle);
    }

    public CTextureView(Context context, AttributeSet attrs) 
    {
       super(context, attrs);
    }

    public CTextureView(Context context)
    {
        super(context);
    }
}
