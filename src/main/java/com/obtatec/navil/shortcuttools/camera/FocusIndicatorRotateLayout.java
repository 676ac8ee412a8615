/*
 * Shows the camera's focus state as the background of its one focus_indicator child view. Every
 * show and clear call goes through setFocusDrawable. For a result shown with timeout true, that
 * method also posts a delayed clear on this view's message queue.
 */
package com.obtatec.navil.shortcuttools.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

import com.obtatec.navil.shortcuttools.R;

/**
 * Shows the focus state on its focus_indicator child: focusing, focused, failed or nothing. A
 * result shown with timeout true (continuous focus) clears itself DISAPPEAR_TIMEOUT ms later.
 */
@RemoteViews.RemoteView
public class FocusIndicatorRotateLayout extends RotateLayout implements FocusIndicator
{
    /**
     * Milliseconds before mDisappear runs. postDelayed on a View runs it on the UI thread, the
     * same thread the show calls come from.
     */
    private static final int DISAPPEAR_TIMEOUT = 200;

    /**
     * Set only in onFinishInflate, so every show or clear call must come after inflation has
     * finished.
     */
    private View mFocus;
    private final Runnable mDisappear = new Runnable()
    {
        @Override
        public void run()
        {
            clear();
        }
    };

    public FocusIndicatorRotateLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        mFocus = findViewById(R.id.focus_indicator);
    }

    @Override
    public void showStart()
    {
        setFocusDrawable(R.drawable.ic_focus_focusing, false);
    }

    @Override
    public void showSuccess(boolean timeout)
    {
        setFocusDrawable(R.drawable.ic_focus_focused, timeout);
    }

    @Override
    public void showFail(boolean timeout)
    {
        setFocusDrawable(R.drawable.ic_focus_failed, timeout);
    }

    @Override
    public void clear()
    {
        setFocusDrawable(0, false);
    }

    private void setFocusDrawable(int resid, boolean timeout)
    {
        // Drops any pending clear first. Otherwise an older timer could wipe a newer state, for
        // example showStart called right after a timed showSuccess.
        removeCallbacks(mDisappear);
        // Resource id 0 removes the background, which is how clear shows nothing.
        mFocus.setBackgroundResource(resid);
        if (timeout)
        {
            postDelayed(mDisappear, DISAPPEAR_TIMEOUT);
        }
    }
}
