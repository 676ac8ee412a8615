/*
 * A plain View subclass marked @RemoteViews.RemoteView so RemoteViews layouts may include it; its
 * three constructors only forward to View.
 */
package com.obtatec.navil.shortcuttools.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
public class CView extends View 
{
    public CView(Context context, AttributeSet attrs, int defStyle) 
    {
       super(context, attrs, defStyle);
    }

    public CView(Context context, AttributeSet attrs) 
    {
       super(context, attrs);
    }

    public CView(Context context)
    {
        super(context);
    }
}
