/*
 * Runs tap-to-focus for a camera preview: a tap becomes a focus area and a larger metering area in
 * driver coordinates, the focus indicator view is moved over the tap, and a small state machine
 * (idle, focusing, success, fail) decides how the indicator is drawn. Camera work goes through a
 * Listener, whose results come back through onAutoFocus and onAutoFocusMoving. A handler message
 * clears the touch area after a delay, and a static flag passes a dropped reset on to the next
 * instance. Taps rely on setPreviewSize having built the pixel-to-driver matrix.
 */
package com.obtatec.navil.shortcuttools.camera;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obtatec.navil.shortcuttools.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FocusManager
{
	private static final int RESET_TOUCH_FOCUS = 0;
	/**
	 * Delays in milliseconds before the touch area is reset: 3000 when focus areas are not
	 * supported, 1000 after a touch focus has finished.
	 */
	private static final int RESET_TOUCH_FOCUS_DELAY = 3000;
	private static final int FOCUS_FRAME_DELAY = 1000;

	private static final String TAG = "ShortcutTools_FocusManager";
	private static final boolean LOG = true;
	Listener mListener;
	/**
	 * Current focus state, one of the STATE_ constants below; taps, driver callbacks and preview
	 * lifecycle calls move it, and updateFocusUI draws it.
	 */
	private int mState = STATE_IDLE;
	private Matrix mMatrix;
	private boolean mInitialized = true;
	private CView mFocusIndicator;
	private FocusIndicatorRotateLayout mFocusIndicatorRotateLayout;
	/**
	 * Null while no touch area is active; onSingleTapUp allocates a one-element list and
	 * resetTouchFocus sets it back to null, and several methods branch on that null.
	 */
	private List<Camera.Area> mFocusArea; // focus area in driver format
	private List<Camera.Area> mMeteringArea; // metering area in driver format
	private String mFocusMode;
	private int mPreviewWidth;
	private int mPreviewHeight;
	private boolean mMeteringAreaSupported;
	private boolean mAeLockSupported;
	private boolean mAwbLockSupported;
	private boolean mContinousFocusSupported;
	private boolean mAeLock;
	private boolean mAwbLock;
	private boolean mFocusAreaSupported = true;
	private boolean mLockAeNeeded = true;
	/**
	 * MainHandler uses Handler's no-argument constructor, so it is bound to the Looper of the
	 * thread that builds this object; its only message runs cancelAutoFocus.
	 */
	private Handler mHandler;
	/**
	 * Static, so shared by every instance: removeMessages sets it when a reset was still pending,
	 * and the next constructed FocusManager sends that reset and clears the flag.
	 */
	private static boolean sNeedReset = false;
	private static final int STATE_IDLE = 0; 
    private static final int STATE_FOCUSING = 1; 
    private static final int STATE_FOCUSING_SNAP_ON_FINISH = 2; 
    private static final int STATE_SUCCESS = 3; 
    private static final int STATE_FAIL = 4; 

	public interface Listener 
	{
		public void setFocusParameters(); 
		public void autoFocus();
		public void cancelAutoFocus();
	}

	private class MainHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
				case RESET_TOUCH_FOCUS : 
					cancelAutoFocus();
					break;
			}
		}
	}

	public FocusManager(View focusIndicatorRotate, Looper looper, String continous)
	{
		mHandler = new MainHandler();
		mMatrix = new Matrix();
		setFocusAreaIndicator(focusIndicatorRotate);
		if (true == sNeedReset)
		{
			mHandler.sendEmptyMessage(RESET_TOUCH_FOCUS);
			sNeedReset = false;
		}
	}

	public FocusManager(View focusIndicatorRotate, Looper looper, Listener l)
	{
		if(LOG) Log.v(TAG, "-----> FocusManager(View focusIndicatorRotate, Looper looper, Listener l) in Thread:" + Thread.currentThread().getName());
		mHandler = new MainHandler();
		mMatrix = new Matrix();
		mListener = l;
		setFocusAreaIndicator(focusIndicatorRotate);
		// Replays a reset that an earlier instance removed in removeMessages; the message is
		// handled later on this handler and clears any touch area.
		if (true == sNeedReset)
		{
			mHandler.sendEmptyMessage(RESET_TOUCH_FOCUS);
			sNeedReset = false;
		}
	}

	/**
	 * Requires a FocusIndicatorRotateLayout whose layout params are RelativeLayout ones, since
	 * both casts throw ClassCastException otherwise. The child with id focus_indicator is sized
	 * later by setPreviewSize, and CENTER_IN_PARENT keeps the indicator centred until a tap moves
	 * it.
	 */
	public void setFocusAreaIndicator(View focusIndicatorRotate)
	{
		mFocusIndicatorRotateLayout = (FocusIndicatorRotateLayout)focusIndicatorRotate;
		mFocusIndicator = focusIndicatorRotate.findViewById(R.id.focus_indicator);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mFocusIndicatorRotateLayout.getLayoutParams();
		int[] rules = p.getRules();
		rules[RelativeLayout.CENTER_IN_PARENT] = RelativeLayout.TRUE;
	}

	/**
	 * 设置预览尺寸，这个一般是传入和预览大小尺寸一样，方便于使用focus。
	 * 
	 * @param previewWidth 预览宽度
	 * @param previewHeight 预览高度
	 */
	public void setPreviewSize(int previewWidth, int previewHeight)
	{
		// Only a changed size rebuilds the indicator size and matrix. Example: 640x480 gives an
		// indicator side of 480/4 = 120, and the matrix sends the centre (320,240) to (0,0) and
		// the corner (640,480) to (1000,1000) before the rotation.
		if (mPreviewWidth != previewWidth || mPreviewHeight != previewHeight)
		{
			mPreviewWidth = previewWidth;
			mPreviewHeight = previewHeight;
	        int len = Math.min(mPreviewWidth, mPreviewHeight) / 4;
	        ViewGroup.LayoutParams layout = mFocusIndicator.getLayoutParams();
	        layout.width = len;
	        layout.height = len;
	        // Preview pixels map to the driver's -1000..1000 range, turned back by the display
	        // orientation that Util.setOrientation gives the preview.
	        mMatrix.setTranslate(-mPreviewWidth / 2f, -mPreviewHeight / 2f);
	        mMatrix.postScale(2000f / mPreviewWidth, 2000f / mPreviewHeight);
	        mMatrix.postRotate(-Util.getDisplayOrientation(0));
		}
	}

	/**
	 * Both focusing states turn the driver result into SUCCESS or FAIL and redraw; only plain
	 * FOCUSING with a touch area also schedules a reset after FOCUS_FRAME_DELAY, so the result
	 * stays visible for one second before cancelAutoFocus recentres the indicator. A result
	 * arriving while IDLE is ignored.
	 */
	public void onAutoFocus(boolean focused)
    {
		if (LOG) Log.v(TAG, "onAutoFocus focused=" + focused + " mState=" + mState + " mFocusMode=" + mFocusMode);
		
		if (STATE_FOCUSING_SNAP_ON_FINISH == mState) 
        {
            if (true == focused)
            {
                mState = STATE_SUCCESS; 
            }
            else 
            {
                mState = STATE_FAIL;
            }
            updateFocusUI();
        }
        else if (STATE_FOCUSING == mState) 
        {
            if (true == focused)
            {
                mState = STATE_SUCCESS;
            }
            else 
            {
                mState = STATE_FAIL;
            }
            updateFocusUI();
            if (null != mFocusArea)
            {
                mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, FOCUS_FRAME_DELAY);
            }
        }
        else if (STATE_IDLE == mState)
        {
        }
    }

	/**
	 * Continuous-focus movement is drawn only while IDLE, so it does not draw over a touch focus
	 * that is focusing or showing its result; movement shows start and a stop shows success.
	 */
	public void onAutoFocusMoving(boolean moving)
    {
        Log.i(TAG, "onAutoFocusMoving = " + moving);

        if (STATE_IDLE == mState) 
        {
            if (moving)
            {
                mFocusIndicatorRotateLayout.showStart();
            }
            else
            {
                mFocusIndicatorRotateLayout.showSuccess(true);
            }
        }
    }


	/**
	 * Tap coordinates are taken in preview pixels, the same space as the preview size and the
	 * indicator margins. A tap during an active touch focus cancels it first, which nulls both
	 * areas, so fresh lists are allocated below.
	 */
	public void onSingleTapUp(int x, int y) 
	{
		if (LOG) Log.v(TAG, "onSingleTapUp x = " + x + " y = " + y);
		if ((null != mFocusArea) && ((STATE_FOCUSING == mState) || (STATE_SUCCESS == mState) || (STATE_FAIL == mState)))
		{
		    cancelAutoFocus();
		}
	    int focusWidth = mFocusIndicatorRotateLayout.getWidth();
	    int focusHeight = mFocusIndicatorRotateLayout.getHeight();
		if (LOG) Log.v(TAG, "focusWidth " + focusWidth);
		// A zero size means the indicator has not been laid out yet; its size is needed to size
		// the areas and place it, so the tap is dropped.
		if (focusWidth != 0 && focusHeight != 0)
		{
			int previewWidth = mPreviewWidth;
			int previewHeight = mPreviewHeight;
	        if (mFocusArea == null) 
	        {
	        	// One area each, with weight 1; calculateTapArea fills their rects in place.
	        	mFocusArea = new ArrayList<Camera.Area>();
	        	mFocusArea.add(new Camera.Area(new Rect(), 1));
	        	mMeteringArea = new ArrayList<Camera.Area>();
	        	mMeteringArea.add(new Camera.Area(new Rect(), 1));
			}

			// Initialize mFocusArea.
			calculateTapArea(focusWidth, focusHeight, 1f, x, y, previewWidth, previewHeight, mFocusArea.get(0).rect);

		        // Initialize mMeteringArea.
			calculateTapArea(focusWidth, focusHeight, 1.5f, x, y, previewWidth, previewHeight, mMeteringArea.get(0).rect);
			
		        // Use margin to set the focus indicator to the touched area.
		    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mFocusIndicatorRotateLayout.getLayoutParams();
		    // Same centring as the focus area, but with no multiple and in layout pixels rather
		    // than driver units, so the indicator sits over the tapped spot.
		    int left = Util.clamp(x - focusWidth / 2, 0, previewWidth - focusWidth);
		    int top = Util.clamp(y - focusHeight / 2, 0, previewHeight - focusHeight);
		    if (LOG) Log.v(TAG, "mFocusIndicatorRotateLayout left = " + left + " top = " + top);
		    p.setMargins(left, top, 0, 0);
			    
		    // Disable "center" rule because we no longer want to put it in the center.
		    int[] rules = p.getRules();
		    rules[RelativeLayout.CENTER_IN_PARENT] = 0;
		    
		    mFocusIndicatorRotateLayout.requestLayout();
			// Setup parameters and start the autofocus.
			if (LOG) Log.v(TAG, "autoFocus");
			// Both areas are already filled in here, so a listener that reads getFocusAreas and
			// getMeteringAreas while setting parameters sees this tap.
			mListener.setFocusParameters();
			if (mFocusAreaSupported)
			{
				autoFocus();
			}
			else
			{
				// Without focus-area support no autofocus runs; the indicator is redrawn in its
				// current state and the touch area is reset after three seconds, removing any
				// earlier pending reset so only one is queued.
				updateFocusUI();
				mHandler.removeMessages(RESET_TOUCH_FOCUS);
				mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
			}
		}
		else
		{
			Log.i(TAG, "UI Component not initialized, cancel this touch");
		}
	}

	public void onPreviewStarted() 
	{
		mState = STATE_IDLE;
	}

	/**
	 * Stopping the preview, or releasing the camera through onCameraReleased, drops any touch area
	 * and clears the indicator, since IDLE with a null area draws as cleared.
	 */
	public void onPreviewStopped()
	{
		mState = STATE_IDLE;
		resetTouchFocus();
		updateFocusUI();
	}

	public void onCameraReleased() 
	{
		onPreviewStopped();
	}

	/**
	 * The listener is asked to focus and the state becomes FOCUSING; a pending reset is removed so
	 * it cannot cancel this new focus.
	 */
	private void autoFocus()
	{
		if (LOG) Log.v(TAG, "Start autofocus.");
		mListener.autoFocus();
		mState = STATE_FOCUSING;
		updateFocusUI();
		mHandler.removeMessages(RESET_TOUCH_FOCUS);
	}

	private void cancelAutoFocus()
	{
		if (LOG) Log.v(TAG, "Cancel autofocus.");

		// Reset the tap area before calling mListener.cancelAutofocus.
		// Otherwise, focus mode stays at auto and the tap area passed to the
		// driver is not reset.
		resetTouchFocus();
		mListener.cancelAutoFocus();
		// After resetTouchFocus has nulled the areas, IDLE redraws as a cleared indicator, and any
		// queued reset is dropped.
		mState = STATE_IDLE;
		updateFocusUI();
		mHandler.removeMessages(RESET_TOUCH_FOCUS);
	}

	public List<Camera.Area> getFocusAreas()
	{
		return mFocusArea;
	}

	public List<Camera.Area> getMeteringAreas()
	{
		return mMeteringArea;
	}

	/**
	 * IDLE clears the indicator unless a touch area exists, in which case it shows start like both
	 * focusing states; SUCCESS and FAIL pass false, whereas onAutoFocusMoving passes true for
	 * continuous focus.
	 */
	public void updateFocusUI()
	{
	    	FocusIndicator focusIndicator = mFocusIndicatorRotateLayout;
		Log.i(TAG, "updateFocusUI,  mState = " + mState + " mFocusArea = " + mFocusArea + " focusIndicator = " + focusIndicator);
		if (STATE_IDLE == mState) 
	        {
			if (mFocusArea == null)
			{
				focusIndicator.clear();
			}
			else 
			{
				focusIndicator.showStart();
			}
		}
		else if ((STATE_FOCUSING == mState) || (STATE_FOCUSING_SNAP_ON_FINISH == mState))
		{
			focusIndicator.showStart();
		}
		else if (STATE_SUCCESS == mState)
		{
		    focusIndicator.showSuccess(false);
		}
		else if (STATE_FAIL == mState)
		{
			focusIndicator.showFail(false);
		}
	}

	/**
	 * Recentres and clears the indicator, then forgets both areas, so getFocusAreas and
	 * getMeteringAreas return null until the next tap; nothing happens while mInitialized is
	 * false.
	 */
	public void resetTouchFocus()
	{
		if (LOG) Log.v(TAG, "resetTouchFocus mInitialized = " + mInitialized);
		if (!mInitialized) {
			return;
		}
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mFocusIndicatorRotateLayout.getLayoutParams();
		int[] rules = p.getRules();
		rules[RelativeLayout.CENTER_IN_PARENT] = RelativeLayout.TRUE;
		p.setMargins(0, 0, 0, 0);    
		mFocusIndicatorRotateLayout.clear();

		mFocusArea = null;
		mMeteringArea = null;
	}

	/**
	 * The area is areaMultiple times the indicator, centred on the tap, clamped into the preview
	 * and mapped by mMatrix. Example: indicator 180, multiple 1.5 and tap (100,100) give 270x270
	 * clamped to (0,0,270,270) in preview pixels before the mapping.
	 */
	public void calculateTapArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, Rect rect)
	{
	    // The cast truncates: 120 * 1.5 gives 180 exactly, but 121 * 1.5 = 181.5 becomes 181.
	    int areaWidth = (int)(focusWidth * areaMultiple);
	    int areaHeight = (int)(focusHeight * areaMultiple);
	    int left = Util.clamp(x - areaWidth / 2, 0, previewWidth - areaWidth);
	    int top = Util.clamp(y - areaHeight / 2, 0, previewHeight - areaHeight);
	    RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);
	    // Uses the matrix from setPreviewSize, so that call must come first; the mapped result
	    // ends up in the caller's rect, which onSingleTapUp takes from its area lists.
	    mMatrix.mapRect(rectF);
	    Util.rectFToRect(rectF, rect);
	}

	/**
	 * True once onAutoFocus has recorded a result, until a cancel, a new focus or a preview change
	 * moves the state on.
	 */
	public boolean isFocusCompleted()
	{
		return  (mState == STATE_SUCCESS) || (mState == STATE_FAIL);
	}

	public boolean isFocusingSnapOnFinish()
	{
		return mState == STATE_FOCUSING_SNAP_ON_FINISH;
	}

	/**
	 * Any pending reset is removed here and recorded in the static sNeedReset, so the next
	 * FocusManager sends it from its constructor.
	 */
	public void removeMessages()
	{
		if (mHandler.hasMessages(RESET_TOUCH_FOCUS)) 
		{
			sNeedReset = true;
			mHandler.removeMessages(RESET_TOUCH_FOCUS);
			if (LOG) Log.v(TAG, "removeMessages, we resend it next time");
		}
	}

	public void setAwbLock(boolean lock)
	{
		mAwbLock = lock;
	}

	public void setLockAeNeeded(boolean neededLock)
	{
		mLockAeNeeded = neededLock;
	}

	/**
	 * mLockAeNeeded is read at call time, so setLockAeNeeded(false) must come first to force
	 * false; turning it off later does not clear a lock already set.
	 */
	public void setAeLock(boolean lock)
	{
		if (mLockAeNeeded)
		{
			mAeLock = lock;
		}
		else
		{
			mAeLock = false;
		}
	}

	public boolean getAwbLock() 
	{
		return mAwbLock;
	}

	public boolean getAeLock() 
	{
		return mAeLock;
	}

	public boolean isCameraIdle()
	{
		return mState == STATE_IDLE;
	}

	public void clearFocusOnContinuous()
	{
		mFocusIndicatorRotateLayout.clear();
	}
	
	public boolean getAeLockSupported()
	{
		return mAeLockSupported;
	}
	
	public boolean getAwbLockSupported()
	{
		return mAwbLockSupported;
	}
	
	public boolean getFocusAreaSupported()
	{
		return mFocusAreaSupported;
	}
	
	public boolean getMeteringAreaSupported()
	{
		return mMeteringAreaSupported;
	}
	
	public boolean getContinousFocusSupported()
	{
		return mContinousFocusSupported;
	}
}
