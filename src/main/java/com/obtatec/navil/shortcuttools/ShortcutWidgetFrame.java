/*
 * Shows a live camera preview inside a screen widget, takes square pictures, switches the camera
 * torch and drives an external sound-recorder service through a pair of Messengers. The host calls
 * setScreen once with this widget's screen id and setCurScreen on every screen change; entering
 * that screen resumes the frame and opens the camera according to the recorder's state, and
 * leaving it pauses the frame. The widget mode in mState, the recorder state in mRecorderState and
 * the camera flags mInitFlag and mActive are shared by the button listeners, the broadcast
 * receivers and MyHandler. Every view update from another source goes through MyHandler on its
 * thread. This includes the thumbnail from the picture-saving thread and recorder updates that
 * arrive on mMessenger. Detaching from the window unregisters the receivers, unbinds the service,
 * releases the camera and drops the view references.
 */
package com.obtatec.navil.shortcuttools;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.navil.shortcuttools.camera.CameraHardwareException;
import com.obtatec.navil.shortcuttools.camera.FocusManager;
import com.obtatec.navil.shortcuttools.camera.ImageManager;
import com.obtatec.navil.shortcuttools.camera.RotateImageView;
import com.obtatec.navil.shortcuttools.camera.RotateLayout;
import com.obtatec.navil.shortcuttools.camera.Util;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RemoteViews.RemoteView
public class ShortcutWidgetFrame extends FrameLayout implements GnWidget,FocusManager.Listener, TextureView.SurfaceTextureListener{

    /**
     * Counts frames that have finished inflating, minus those cleaned up; doCleanUp uses it to
     * tell whether another instance still shares the recorder service.
     */
    private static long sInitedViewCount = 0;
    private static final int BACK_CAMERA_ID = 0;
    private static final float MIN_ZOOM_INDEX_FACTOR = 1.0f;
    /**
     * Pixel distance between two fingers below which a second touch does not start a pinch zoom
     * and a move does not change the zoom.
     */
    private static final float MIN_MOVE_DISTANCE = 30f;
    /**
     * What codes for MyHandler, from this class or from the recorder service via mMessenger; the
     * values overlap the service codes below, which are only sent out through mService.
     */
    public static final int MSG_UPDATE_THUMBNAI = 1;
    public static final int MSG_START_CAMERA_OPEN_ANIM = 2;
    public static final int MSG_START_CAMERA_CLOSE_ANIM = 3;
    /**
     * What codes sent to the recorder service through mService, except MSG_SEND_RECORDER_STATE and
     * the time and result codes, which come back to MyHandler.
     */
    private static final int MSG_REGISTER_CLIENT = 1;
    private static final int MSG_UNREGISTER_CLIENT = 2;
    private static final int MSG_START_RECORD = 5;
    private static final int MSG_PAUSE_RECORD = 6;
    private static final int MSG_STOP_RECORD = 7;
    private static final int MSG_UPDATE_TIME = 9;
    private static final int MSG_SET_RESULT = 13;
    private static final int MSG_SHOW_HINT = 14;
    private static final int MSG_ENABLE_ALL_BUTTON = 15;
    private static final int MSG_HIDDEN_RECORD_HINT = 16;
    private static final int MSG_SEND_RECORDER_STATE = 17;

    public static final int OPEN_CAMERA_NEED_TIME = 400;
    private static final int PREVIEW_SIZE = 480;
    private static final int PICTURE_SIZE = 1920;

    /**
     * Values of mState; IDLE_STATE (0) below is the fourth mode, with no preview, no torch and no
     * recording started here.
     */
    public static final int STATE_RECORD = 1;
    public static final int STATE_CAMERA = 2;
    public static final int STATE_FLASH = 3;

    private static final String TAG = "ShortcutTools";
    /**
     * Recorder states reported by the service in MSG_SEND_RECORDER_STATE and kept in
     * mRecorderState; RECORDING_STATE shares its value 1 with STATE_RECORD, so the two fields must
     * not be mixed.
     */
    private static final int IDLE_STATE = 0;
    private static final int RECORDING_STATE = 1;
    private static final int PAUSE_RECORDING_STATE = 4;
    /**
     * Zoom ratios from Camera.Parameters are scaled by 100, so a ratio of 150 means 1.5x;
     * mZoomIndexFactor times this gives such a ratio.
     */
    private static final int RATIO_FACTOR_RATE = 100;
    /**
     * Splits the recorded seconds in MSG_SET_RESULT into minutes and seconds.
     */
    private static final int TIME_BASE = 60;

    /**
     * Delays in milliseconds: button debounce, the storage hint after a media broadcast, and how
     * long the phone-busy record hint stays up.
     */
    private static final int BUTTON_CLICK_DELAY_TIME = 600;
    private static final int SHOW_HINT_DELAY_TIME = 500;
    private static final int SHOW_RECORD_HINT_TIME = 1000;
    private static final int KEYGUARD_SCREEN_ID = 1;
    private static final int UNKNOWN = -1;

    /**
     * Show a hint when the SD card is missing, etc.
     */
    private View mHintframe;
    private TextView mHintText;
    private View mRootView;
    private CTextureView mTextureView;
    private FocusManager mFocusManager;
    private Camera.Parameters mParameters;
    private Camera mCamera;
    private ImageView mBlankImage;
    private ImageButton mCameraButton;
    private ImageButton mFlashButton;
    private ImageButton mRecordButton;
    private RotateImageView mThumbnailView;
    private String mTimerFormat;
    private String mZeroTimer;
    private RotateLayout mFocusAreaIndicator;
    Animation mAnimation;
    private SurfaceTexture mSurfaceTexture;
    private List<Integer> mZoomRatios;
    private PowerManager.WakeLock mWakeLock;
    boolean mFlashOn = false;
    Thread mJpgSaving=null;
    /**
     * Widget mode, one of IDLE_STATE, STATE_RECORD, STATE_CAMERA or STATE_FLASH; each button click
     * branches on it.
     */
    public int mState = IDLE_STATE;
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private int mPreviewFrameWidth;
    private int mPreviewFrameHeight;
    private boolean mFocusAreaSupported = false;
    /**
     * Set by openCameraDevice on success and cleared on failure.
     */
    private boolean mCameraOpened = false;
    /**
     * Gate for initParaAndOpenCamera; true only while setCurScreen has found this widget's screen
     * current.
     */
    private boolean mActive = false;
    Uri mUri = null;
    private Messenger mService = null;
    private boolean mInitFlag = false;
    private PowerManager pManager;
    /**
     * Cleared by ProcessButtonState and set again by MSG_ENABLE_ALL_BUTTON, so the camera, flash
     * and record buttons ignore clicks in between.
     */
    private boolean mButtonEnable = true;
    Context mContext;
    /**
     * Set by a camera click and cleared by onViewPause; updateThumbnailView shows the new bitmap
     * only while it is true.
     */
    private boolean mThumbnailShow = false;
    /**
     * One-shot guard for opening the last picture: a thumbnail click clears it and onResume sets
     * it again.
     */
    private boolean mThumbnailEnableClick = true;
    /**
     * True between onViewResume and onViewPause; MSG_SET_RESULT shows the recorded-file frame only
     * then.
     */
    private boolean mIsShortcutScreen = false;
    private TelephonyManager mTeleManager = null;
    /**
     * Set by mPhoneStateListener while a call is ringing or active; the record button then shows a
     * hint instead of recording.
     */
    private boolean mPhoneIsUsing = false;
    /**
     * Set in doCleanUp when other frames remain, so doUnbindService leaves the shared service
     * running.
     */
    private boolean mIsDuplicateView = false;

    private TextView mRecordTextView;
    private View mRecordframe;
    private TextView mRecordedFileInfo;
    /**
     * MyHandler holds this view weakly, so queued messages do not keep a detached frame alive.
     */
    private MyHandler mHandler = new MyHandler(this);
    private MyContext mMyContext = new MyContext(this);
    private MyConnection mMyConnection = new MyConnection(this);
    private int mLastZoomRatio = UNKNOWN;
    /**
     * Running zoom factor changed by pinch gestures; 1.0 is no zoom.
     */
    private float mZoomIndexFactor = MIN_ZOOM_INDEX_FACTOR;
    /**
     * Screen id given by setScreen; mLastScreen is the last id passed to setCurScreen, both -1
     * until set.
     */
    private int mScreen = UNKNOWN;
    private int mLastScreen = UNKNOWN;

    /**
     * Reply channel handed to the service in the register and unregister messages; messages sent
     * to it are handled by mHandler.
     */
    Messenger mMessenger = new Messenger(mHandler);
    /**
     * Result of bindService; when false the record button only changes mState.
     */
    boolean mIsBound;
    // Indicate service have been start, whether it was initialized success.
    boolean mRecorderServiceHasInit;
    /**
     * Intent for the recorder service, used to start, bind and stop it.
     */
    Intent mServiceIntent = new Intent(
            "com.android.soundrecorder.RecorderMessengerService").setPackage("com.android.soundrecorder");
    /**
     * Last recorder state reported by the service; starts at 0, which equals IDLE_STATE.
     */
    private int mRecorderState;

    public ShortcutWidgetFrame(Context context) {
        super(context);
        // mContext must be set before init(), since init reaches the context through mMyContext,
        // which reads this field.
        mContext = context;
        init();
    }

    public ShortcutWidgetFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public ShortcutWidgetFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    private void init() {
        Log.i(TAG, "--->ShortcutWidgetFrame init");
        // Inflates the layout with this frame as parent, so the child views are in place when
        // onFinishInflate calls initView.
        LayoutInflater inflater = (LayoutInflater) mMyContext.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shortcut_lineralayout, this, true);

        // Media eject and mount broadcasts carry file-scheme data, so without the data scheme the
        // filter would not match them.
        mStateFilter = new IntentFilter();
        mStateFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mStateFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mStateFilter.addDataScheme("file");
        mMyContext.getContext().registerReceiver(mStateReceiver, mStateFilter);

        // A phone-state change or screen-off makes mPhoneStateReceiver release the camera.
        mPhoneStateFilter = new IntentFilter();
        mPhoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        mPhoneStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mMyContext.getContext().registerReceiver(mPhoneStateReceiver, mPhoneStateFilter);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable");
        try {
            // Kept for initCamera, which attaches the camera preview to it; until this runs
            // mSurfaceTexture is null.
            mSurfaceTexture = surface;
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "onSurfaceTextureDestroyed");
        // Returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    protected void onFinishInflate() {
        Log.i(TAG, "---->onFinishInflate()");
        // Each finished inflation counts one more live frame, which doCleanUp subtracts again.
        initView();
        sInitedViewCount++;
        Log.i(TAG, "---->onFinishInflate sInitedViewCount:"+sInitedViewCount);
    }

    /**
     * Opens the camera when needed and sets torch off, a 480x480 preview, 1920x1920 pictures and
     * orientation 0 before attaching the preview texture. The preview starts only when preview is
     * true, and mInitFlag is set in both cases so openCameraPreviewImage does not configure again.
     * Any throwable, including from Camera.open through a null camera, ends in a toast, and
     * mInitFlag then stays as it was.
     */
    public void initCamera(boolean preview) {
        try {
            if (mCamera == null) {
                openCameraDevice();
            }
            if (mCamera != null) {
                mParameters = mCamera.getParameters();
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mParameters.setPreviewSize(PREVIEW_SIZE, PREVIEW_SIZE);
                mParameters.setPictureSize(PICTURE_SIZE, PICTURE_SIZE);
                Util.setOrientation(0, mCamera, mParameters);
                mCamera.setParameters(mParameters);
                try {
                    // mSurfaceTexture is null if onSurfaceTextureAvailable has not run yet; a
                    // failure here is only logged and the rest of the setup goes on.
                    mCamera.setPreviewTexture(mSurfaceTexture);
                } catch (Exception e) {
                    Log.i(TAG, "mCamera.setPreviewTexture has Exception");
                }
                // Reads the zoom ratios of the newly set parameters; mZoomRatios is needed by the
                // pinch zoom and findZoomIndex.
                onCameraParameterReady();
                if (preview) {
                    Log.i(TAG, "mCamera.startPreview()");
                    mCamera.startPreview();
                    setState(STATE_CAMERA);
                }
                mInitFlag = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.i(TAG, "initCamera has Exception");
            Toast.makeText(mMyContext.getContext(), mMyContext.getContext().getResources().getString(R.string.init_camera_faile),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the mJpgSaving thread: inserts the JPEG through ImageManager under a time-based
     * title, decodes a small copy and posts it to MyHandler, because views may only be touched on
     * the handler's thread. Returns the value addImage leaves in dg[0], or 0 when any exception is
     * caught. mUri is set only when the insert returns a Uri, and it is set even if the thumbnail
     * decode fails.
     */
    public int storeImage(byte[] data) {
        Log.i(TAG, "---->storeImage()");
        int degree = 0;
        try {
            long dateTaken = System.currentTimeMillis();
            String title = createName(dateTaken);

            String filename = title + ".jpg";

            int[] dg = new int[1];
            Uri uri = null;
            Bitmap bitmap = null;
            Camera.Size s = mParameters.getPictureSize();
            uri = ImageManager.addImage(
                    mMyContext.getContext().getContentResolver(),
                    title,
                    dateTaken,
                    null,
                    ImageManager.getImageBucketName(mMyContext.getContext()),
                    filename,
                    null,
                    data,
                    dg);

            if (uri != null) {
                Log.e(TAG, "uri != null");
                // Power-of-two sample size for a thumbnail about 128 pixels wide: a 1920 width
                // gives ceil(15.0) = 15, highestOneBit gives 8, and the bitmap decodes 240 pixels
                // wide.
                int inSampleSize = (int) Math.ceil(s.width / 128.0);
                inSampleSize = Integer.highestOneBit(inSampleSize);
                BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                sampleOptions.inSampleSize = inSampleSize;
                try {
                    bitmap = BitmapFactory.decodeByteArray(data, 0,data.length, sampleOptions);
                } catch (OutOfMemoryError ex) {
                    Log.e(TAG, ex.getMessage());
                }
                Message message = mHandler.obtainMessage();
                message.obj = bitmap;
                message.what = MSG_UPDATE_THUMBNAI;
                // When decoding runs out of memory the bitmap stays null and no thumbnail message
                // is sent, so the old thumbnail stays.
                if (bitmap != null) {
                    mHandler.sendMessage(message);
                    Log.i(TAG, "mHandler.sendMessage(message)");
                }
                mUri = uri;
                Log.i(TAG, "uri: "+ uri.getPath());
            }
            degree = dg[0];

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return degree;
    }

    /**
     * Title as year-month-day_hour_minute_second in the default locale; two pictures taken within
     * the same second get the same title.
     */
    private String createName(long dateTaken) {
        Date date = new Date(dateTaken);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        return dateFormat.format(date);
    }

    /**
     * Replaces any focus manager with a fresh one on the main looper, first clearing the old one's
     * pending messages and continuous focus so it cannot drive the camera afterwards.
     */
    private void initializeFocusManager() {
        if (mFocusManager != null) {
            mFocusManager.removeMessages();
            mFocusManager.clearFocusOnContinuous();
        }
       mFocusManager = new FocusManager(mFocusAreaIndicator,
                                        mContext.getMainLooper(), this);
        mFocusManager.setPreviewSize(getPreviewFrameWidth(), getPreviewFrameHeight());
    }

    /**
     * Turns the torch on through the open camera's parameters and holds a screen wake lock while
     * it is on; without a camera or parameters nothing changes, including mState.
     */
    public void setFlashOn() {
        if (mCamera != null && mParameters != null) {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(mParameters);
            mFlashOn = true;
            setState(STATE_FLASH);
            mFlashButton.setBackgroundResource(R.drawable.btn_torch_on);
            enableWakeLock();
        }
    }

    /**
     * Reverses setFlashOn and releases the wake lock; mState is left for the caller to set.
     */
    public void setFlashOff() {
        if (mCamera != null && mParameters != null) {
            mFlashOn = false;
            mFlashButton.setBackgroundResource(R.drawable.btn_torch);
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(mParameters);
            disableWakeLock();
        } else {
            Log.d(TAG, "setFlashOff return");
        }
    }

    /**
     * Stops only the preview and keeps the camera open, so the flash button can still use it as a
     * torch; a pending open animation is dropped so it cannot play after the close animation.
     */
    private void closeCameraPreviewImage() throws CameraHardwareException {
        if (mCamera != null && mHandler != null) {
            mHandler.removeMessages(MSG_START_CAMERA_OPEN_ANIM);
            mHandler.sendEmptyMessage(MSG_START_CAMERA_CLOSE_ANIM);
            try {
                mCamera.stopPreview();
            } catch (Throwable ex) {
                Log.e(TAG, "fail to stopPreview Camera", ex);
                throw new CameraHardwareException(ex);
            }
        } else {
            Log.d(TAG, "closeCameraPreviewImage return");
        }
    }

    /**
     * Configures the camera first if it has not been set up since the last release, then restarts
     * the preview with the torch off and sets STATE_CAMERA. Nothing happens without a camera. A
     * failure to set parameters or start the preview is thrown as CameraHardwareException.
     */
    private void openCameraPreviewImage() throws CameraHardwareException {
        if (!mInitFlag) {
            initCamera(true);
        }
        if (mCamera != null) {
            mHandler.removeMessages(MSG_START_CAMERA_CLOSE_ANIM);
            mHandler.sendEmptyMessage(MSG_START_CAMERA_OPEN_ANIM);
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            try {
                mCamera.setParameters(mParameters);
                mCamera.startPreview();
            } catch (Throwable ex) {
                Log.e(TAG, "fail to startPreview Camera", ex);
                throw new CameraHardwareException(ex);
            }
            setState(STATE_CAMERA);
        }
    }

    /**
     * Runs on the handler's thread for MSG_UPDATE_THUMBNAI; it hides the record and hint frames
     * and always stores the bitmap, even when the thumbnail stays hidden.
     */
    private void updateThumbnailView(Bitmap bitmap) {
        Log.i(TAG, "updateThumbnailView mThumbnailShow "+mThumbnailShow);
        mRecordframe.setVisibility(View.GONE);
        mHintframe.setVisibility(View.GONE);
        if (mThumbnailShow) {
            mThumbnailView.setVisibility(View.VISIBLE);
        } else {
            mThumbnailView.setVisibility(View.GONE);
        }
        mThumbnailView.setBitmap(bitmap);
        mThumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    // ***********Start: FocusManager ********
    @Override
    public void autoFocus() {
        Log.v(TAG, "GN_Screen autoFocus");
        if (mCamera != null) {
            mCamera.autoFocus(mAutoFocusCallback);
        }
    }

    @Override
    public void cancelAutoFocus() {
        Log.v(TAG, "GN_Screen cancelAutoFocus");
        if (mCamera != null) {
            mCamera.cancelAutoFocus();
        }
    }

    @Override
    public void setFocusParameters() {
        updateCameraFocusAreaParameters();
    }

    public int getPreviewFrameWidth() {
        return mPreviewFrameWidth;
    }

    public int getPreviewFrameHeight() {
        return mPreviewFrameHeight;
    }

    /**
     * Pushes the focus manager's current areas to the camera, only when initializeCapabilities
     * found focus areas supported.
     */
    private void updateCameraFocusAreaParameters() {
        if (mFocusAreaSupported ) {
            mParameters.setFocusAreas(mFocusManager.getFocusAreas());
            mCamera.setParameters(mParameters);
        }
    }

    /**
     * Focus areas count as supported only when the camera allows at least one area and offers auto
     * focus; without a camera the earlier value stays.
     */
    private void initializeCapabilities() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            mFocusAreaSupported = (parameters.getMaxNumFocusAreas() > 0
                     && isSupported(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getSupportedFocusModes()));
        }
    }

    private static boolean isSupported(String value, List<String> supported) {
        // A null list counts as not supported.
        return supported != null && supported.indexOf(value) >= 0;
    }

    private final class AutoFocusCallback
            implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean focused, Camera camera) {
            Log.i(TAG, "focused: " + focused);
            // Hands the result back to the focus manager, which drives the indicator in
            // mFocusAreaIndicator.
            mFocusManager.onAutoFocus(focused);
        }
    }

    @SuppressLint("FloatMath")
    class MulitPointTouchListener implements OnTouchListener
    {

        // The 3 states (events) which the user is trying to perform
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
        int mode = NONE;

        float oldDist = 1f;

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Masking drops the pointer index from the action, so ACTION_POINTER_DOWN and
            // ACTION_POINTER_UP match for any finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // A second finger closer than MIN_MOVE_DISTANCE leaves the mode at DRAG, so
                    // lifting either finger still focuses at the first pointer's position.
                    if (mode == DRAG){
                        int x = Math.round(event.getX());
                        int y = Math.round(event.getY());
                        if (mFocusManager != null && mFocusAreaSupported) {
                            try {
                                mFocusManager.onSingleTapUp(x, y);
                            } catch (Exception e) {
                               e.printStackTrace();
                            }
                        }
                    }
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // oldDist stays fixed for the whole pinch, so each move compares against the
                    // spacing when the second finger came down.
                    oldDist = spacing(event);
                    if (oldDist > MIN_MOVE_DISTANCE)
                    {
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == ZOOM)
                    { //pinch zooming
                        float newDist = spacing(event);
                        if (newDist > MIN_MOVE_DISTANCE)
                        {
                            // Each move event multiplies the factor by scale to the 0.06125th
                            // power, so holding a spread grows it step by step; fingers moved from
                            // 100 to 200 pixels give about 1.043 per event.
                            float scale = (newDist / oldDist);
                            mZoomIndexFactor *= Math.pow(scale, 0.06125);
                            // Kept between MIN_ZOOM_INDEX_FACTOR (1.0) and the largest supported
                            // ratio / 100. For example, a max ratio of 400 caps the factor at 4.0.
                            if (mZoomIndexFactor <= MIN_ZOOM_INDEX_FACTOR) {
                                mZoomIndexFactor = MIN_ZOOM_INDEX_FACTOR;
                            } else if (mZoomIndexFactor >= getMaxZoomIndexFactor()) {
                                mZoomIndexFactor = getMaxZoomIndexFactor();
                            }
                            // Back to the camera's ratio scale: a factor of 1.5 becomes 150, and
                            // with ratios 100, 120, 150 and 200 findZoomIndex picks index 2.
                            int ratioFactor = Math.round(mZoomIndexFactor * RATIO_FACTOR_RATE);
                            performZoom(findZoomIndex(ratioFactor), mCamera != null);
                        }
                    }
                    break;
            }
            return true;
        }

        /**determine the space between the first two fingers */
        private float spacing(MotionEvent event)
        {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return FloatMath.sqrt(x * x + y * y);
        }
    }


    /**
     * Looks up the "_data" column of mUri, the last saved picture, and returns its first row's
     * value; it returns an empty string when no row comes back or any exception is caught.
     */
    public String getFilePathByUri(Context context) {
        String path = "";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(mUri, new String[] {
                    "_data"
            }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Reads the zoom ratio list and current index from the new parameters. The first time, the
     * current ratio is remembered in mLastZoomRatio. Later, if the camera reports a different
     * ratio, the remembered one is mapped back to an index, and the zoom is written only when that
     * index's ratio differs from the remembered one. So after the first call mLastZoomRatio stays
     * fixed, and pinch zoom does not change it.
     */
    public void onCameraParameterReady() {
        mZoomRatios = mParameters.getZoomRatios();
        int currentZoomIndex = mParameters.getZoom();
        int newZoomRatio = mZoomRatios.get(currentZoomIndex);
        if (mLastZoomRatio != UNKNOWN && mLastZoomRatio != newZoomRatio) {
            currentZoomIndex = findZoomIndex(mLastZoomRatio);
        } else {
            mLastZoomRatio = newZoomRatio;
        }
        newZoomRatio = mZoomRatios.get(currentZoomIndex);
        performZoom(currentZoomIndex, (newZoomRatio != mLastZoomRatio));
    }

    /**
     * Writes the zoom index to the camera only when needUpdate is true; callers pass whether a
     * camera exists or whether the ratio changed.
     */
    private void performZoom(int zoomIndex, boolean needUpdate) {
        if (needUpdate) {
            mParameters.setZoom(zoomIndex);
            mCamera.setParameters(mParameters);
        }
    }

    /**
     * Returns the largest index whose ratio is at most zoomRatio, clamped to the first and last
     * index; with a null list or a single ratio it returns 0. Example: ratios 100, 120, 150 and
     * 200 with 170 give index 2, and 90 gives 0.
     */
    private int findZoomIndex(int zoomRatio) {
        int zoomIndex = 0;
        if (mZoomRatios != null) {
            int size = mZoomRatios.size();
            if (size == 1) {
                zoomIndex = 0;
            } else {
                int maxZoomRatio = mZoomRatios.get(size - 1);
                int minZoomRatio = mZoomRatios.get(0);
                if (zoomRatio <= minZoomRatio) {
                    zoomIndex = 0;
                } else if (zoomRatio >= maxZoomRatio) {
                    zoomIndex = size - 1;
                } else {
                    int currZoomRatio;
                    int nextZoomRatio;
                    for (int i = 0; i < size - 1; i++) {
                        currZoomRatio = mZoomRatios.get(i);
                        nextZoomRatio = mZoomRatios.get(i + 1);
                        if (zoomRatio >= currZoomRatio && zoomRatio < nextZoomRatio) {
                            zoomIndex = i;
                            break;
                        }
                    }
                }
            }
        }
        return zoomIndex;
    }

    /**
     * The largest zoom ratio over 100, the cap for mZoomIndexFactor; a list ending at 400 gives
     * 4.0.
     */
    private float getMaxZoomIndexFactor() {
        return (float) getMaxZoomRatio() / RATIO_FACTOR_RATE;
    }

    /**
     * Returns -1 until onCameraParameterReady has read a ratio list.
     */
    private int getMaxZoomRatio() {
        if (mZoomRatios != null) {
           return mZoomRatios.get(mZoomRatios.size() - 1);
        }
        return UNKNOWN;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "---->onResume()");
        // Back from the picture viewer: the thumbnail may open a picture again.
        mThumbnailEnableClick = true;
    }

    /**
     * Looks up the child views, wires the three buttons, the thumbnail, the touch zoom and the
     * recorded-file link, and then binds the recorder service. The preview frame sizes read first
     * are what initializeFocusManager passes on later.
     */
    public void initView() {
        Log.i(TAG, "---->initView() in Thread:");
        mPreviewFrameWidth = (int) getResources().getDimension(R.dimen.preview_frame_width);
        mPreviewFrameHeight = (int) getResources().getDimension(R.dimen.preview_frame_height);
        mRootView = findViewById(R.id.rootView);
        mRecordButton = findViewById(R.id.record);
        mCameraButton = findViewById(R.id.camera);
        mFlashButton = findViewById(R.id.flash);
        mRecordTextView = findViewById(R.id.recordText);
        mThumbnailView = findViewById(R.id.thumbnailView);
        mBlankImage = findViewById(R.id.blankImg);

        mTextureView = findViewById(R.id.mySurfaceView);
        mTextureView.setSurfaceTextureListener(this);

        mFocusAreaIndicator = findViewById(R.id.focus_indicator_rotate_layout);
        mCameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks within BUTTON_CLICK_DELAY_TIME of an earlier debounced click are ignored.
                if (mButtonEnable) {
                    Log.i(TAG, "mCameraButton onClick mState = " + mState);
                    try {
                        mThumbnailShow = true;
                        ProcessButtonState();
                        // A live preview takes a picture; torch or idle switches to the preview;
                        // recording is stopped first, then the preview opens.
                        if (mState == STATE_CAMERA) {
                            // mJpegCallback saves the picture and restarts the preview; mState
                            // stays STATE_CAMERA.
                            mCamera.takePicture(null, null, mJpegCallback);
                        } else if (mState == STATE_FLASH || mState == IDLE_STATE) {
                            setFlashOff();
                            openCameraPreviewImage();
                        } else if (mState == STATE_RECORD) {
                            if (mRecorderState == RECORDING_STATE) {
                              mService.send(Message.obtain(null, MSG_STOP_RECORD));
                            }
                            openCameraPreviewImage();
                            setState(STATE_CAMERA);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
            }
         });

        mFlashButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonEnable) {
                    Log.i(TAG, "mFlashButton onClick mState = " + mState);
                    try {
                        ProcessButtonState();
                        // Preview or idle switches to torch on the same open camera; torch
                        // switches back to the preview; recording is stopped first, then the torch
                        // comes on.
                        if (mState == STATE_CAMERA || mState == IDLE_STATE) {
                            mHandler.removeMessages(MSG_START_CAMERA_OPEN_ANIM);
                            closeCameraPreviewImage();
                            setFlashOn();
                        } else if (mState == STATE_FLASH) {
                            setFlashOff();
                            openCameraPreviewImage();
                        } else if (mState == STATE_RECORD) {
                          if (mRecorderState == RECORDING_STATE) {
                                mService.send(Message.obtain(null, MSG_STOP_RECORD));
                            }
                            setFlashOn();
                            setState(STATE_FLASH);
                        }
                    } catch (Throwable e) {
                       e.printStackTrace();
                    }
                }
            }
        });

        mThumbnailView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mThumbnailEnableClick) {
                    Log.i(TAG, "mThumbnailView OnClick, mUri="+mUri);
                    if (mUri != null) {
                        // Blocks more clicks until onResume runs, so repeated taps do not start
                        // the viewer twice.
                        mThumbnailEnableClick = false;
                        disableKeyguard();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(mUri, "image/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mMyContext.getContext().startActivity(intent);
                    }
                }
            }
        });

        mRecordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonEnable) {
                    Log.i(TAG, "mRecordButton onClick mState = " + mState);
                    // During a call the record button only shows the record error hint and hides
                    // it again after SHOW_RECORD_HINT_TIME, without the debounce.
                    if (mPhoneIsUsing) {
                        showRecordHint();
                        mHandler.sendEmptyMessageDelayed(MSG_HIDDEN_RECORD_HINT, SHOW_RECORD_HINT_TIME);
                    } else {
                        ProcessButtonState();
                        // The preview or torch is shut before the recorder state decides the next
                        // step, and the mode goes to idle until a branch sets it again.
                        if (mState == STATE_CAMERA) {
                            try {
                                closeCameraPreviewImage();
                            } catch (CameraHardwareException e) {
                                e.printStackTrace();
                            }
                        } else if (mState == STATE_FLASH) {
                            setFlashOff();
                        }
                        setState(IDLE_STATE);

                        if (mIsBound) {
                            try {
                              if (mService != null) {
                                // Idle starts a recording, pause sends MSG_PAUSE_RECORD and stays
                                // in record mode, and recording stops it and goes back to the
                                // camera preview.
                                if (mRecorderState == IDLE_STATE) {
                                        mService.send(Message.obtain(null, MSG_START_RECORD));
                                        setState(STATE_RECORD);
                                        mRecordframe.setVisibility(View.GONE);
                                    } else if (mRecorderState == PAUSE_RECORDING_STATE) {
                                        mService.send(Message.obtain(null, MSG_PAUSE_RECORD));
                                        setState(STATE_RECORD);
                                    } else if (mRecorderState == RECORDING_STATE) {
                                    mService.send(Message.obtain(null, MSG_STOP_RECORD));
                                        try {
                                            openCameraPreviewImage();
                                        } catch (CameraHardwareException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "mService = null");
                                }
                            } catch (RemoteException e) {
                            e.printStackTrace();
                            }
                        } else {
                            // Without a bound service the frame only records the mode; no message
                            // is sent.
                            setState(STATE_RECORD);
                        }
                    }
                }
            }
        });
        mTextureView.setOnTouchListener(new MulitPointTouchListener());
        mTimerFormat = getResources().getString(R.string.timer_format);
        // Formatted zero time; MSG_UPDATE_TIME shows the plain record label instead of this value.
        mZeroTimer = String.format(mTimerFormat, 0, 0);
        mRecordframe = findViewById(R.id.recordframe);
        mHintframe = findViewById(R.id.hintframe);
        mHintText = findViewById(R.id.hint_text);
        mRecordedFileInfo = findViewById(R.id.recorded_file_info);
        mRecordedFileInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              disableKeyguard();
              mMyContext.getContext().startActivity(new Intent("com.android.soundrecorder.AllFolderFileList").addFlags(
                  Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
           }
        });
        // Binds at inflate time, so recorder state can arrive before the widget's screen is first
        // shown.
        doBindService();
    }

    /**
     * Called when the widget's screen becomes current. It hides the thumbnail and record frames
     * and then sets the camera up according to the recorder. A paused recording is stopped, an
     * idle recorder gets the camera with preview, and a running recording gets a configured camera
     * without preview, since the button shows recording. Before the service has reported, the
     * camera opens with preview.
     */
    public void onViewResume() {
        Log.i(TAG, "---->onViewResume  mInitFlag:"+mInitFlag);
        Log.i(TAG, "mRecorderServiceHasInit " + mRecorderServiceHasInit + ", mRecorderState " + mRecorderState);
        mIsShortcutScreen = true;
        mThumbnailView.setVisibility(View.GONE);
        mRecordframe.setVisibility(View.GONE);
        if (mRecorderServiceHasInit) {
          if(mRecorderState == PAUSE_RECORDING_STATE){
            Log.d(TAG, "Recorder is pausing, we finish it");
            try {
                mService.send(Message.obtain(null, MSG_STOP_RECORD));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
          } else if(mRecorderState == IDLE_STATE){
              initParaAndOpenCamera(true);
          } else if(mRecorderState == RECORDING_STATE && !mInitFlag) {
                    initParaAndOpenCamera(false);
          }
        } else {
            initParaAndOpenCamera(true);
        }
        bindPhoneListener();
        showHint();
    }

    /**
     * Does nothing unless setActive(true) has run. The open animation is scheduled
     * OPEN_CAMERA_NEED_TIME ms ahead to match opening the camera. The focus manager is built
     * before the camera, and capabilities are read after it, since they need an open camera.
     */
    public void initParaAndOpenCamera(boolean isNeedOpenCamera) {
        if (mActive) {
            Log.i(TAG, "---->initParaAndOpenCamera()");
            if (isNeedOpenCamera) {
                mHandler.sendEmptyMessageDelayed(MSG_START_CAMERA_OPEN_ANIM, OPEN_CAMERA_NEED_TIME);
            }
            initializeFocusManager();
            initCamera(isNeedOpenCamera);
            initializeCapabilities();
        }
    }

    /**
     * Registers for call-state changes each time the screen resumes; unBindPhoneListener undoes it
     * on pause.
     */
    private void bindPhoneListener() {
        long startTime = System.currentTimeMillis();
        if (mTeleManager == null) {
            mTeleManager = (TelephonyManager) mMyContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        }
        mTeleManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        Log.i(TAG, "---->bindPhoneListener time:"+(System.currentTimeMillis() - startTime));
    }

    private void unBindPhoneListener() {
        if (mTeleManager != null) {
            mTeleManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }


    @Override
    public void onPause() {
        Log.i(TAG, "---->onPause()");
    }

    /**
     * Called when the widget's screen is left. When shutdown is true, preview and camera are
     * released and mInitFlag cleared so the next resume configures anew. When a camera is still
     * held, the torch flag, torch button and wake lock are reset. The blank overlay is replayed at
     * full opacity and the thumbnail and record frames are hidden.
     */
    public void onViewPause(boolean shutdown) {
        mThumbnailShow = false;
        mIsShortcutScreen = false;
        Log.i(TAG, "---->onViewPause() stopCamera:"+shutdown+", mThumbnailShow:"+mThumbnailShow);
        if (mCamera != null) {
            if (shutdown) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                mInitFlag = false;
            }
            mFlashOn = false;
            mFlashButton.setBackgroundResource(R.drawable.btn_torch);
            disableWakeLock();
        }
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(1);
        mBlankImage.startAnimation(alpha);

        if(mRecordframe != null){
            mRecordframe.setVisibility(View.GONE);
        }

        if (mThumbnailView != null) {
            mThumbnailView.setVisibility(View.GONE);
        }
        unBindPhoneListener();
    }

    /**
     * Acts only when the current screen id changes. Example with mScreen 2: moving to 2 activates
     * and resumes; moving from 2 to 3 deactivates and pauses; moving from 3 to 4 does nothing.
     * Leaving with the torch on releases the camera, while other modes keep it open.
     */
    @Override
    public void setCurScreen(int screenId) {
        Log.i(TAG, "---->setCurScreen() : "+screenId);
       if (mLastScreen != screenId) {
            if (mScreen == screenId ) {
                setActive(true);
                onViewResume();
            } else if (mLastScreen == mScreen) {
                setActive(false);
                if (mState == STATE_FLASH) {
                    onViewPause(true);
                } else {
                    onViewPause(false);
                }
            }
            mLastScreen = screenId;
        }
    }

    @Override
    public void cleanUp() {
    }

    /**
     * Runs on detach. It unregisters, unbinds and pauses while the handler, messengers and views
     * it needs are still set, then clears the handler queue and drops the references. The instance
     * count decides whether the recorder service may be stopped. Each step after the fields are
     * cleared must not use them again.
     */
    private void doCleanUp() {
        Log.i(TAG, "---->cleanUp() sInitedViewCount:"+sInitedViewCount);
        sInitedViewCount--;
        if (sInitedViewCount > 0) {
            mIsDuplicateView = true;
        } else {
            mIsDuplicateView = false;
        }
        mMyContext.getContext().unregisterReceiver(mStateReceiver);
        mMyContext.getContext().unregisterReceiver(mPhoneStateReceiver);

        doUnbindService();
        onViewPause(true);
        setActive(false);
        removeHandler();
        if (mFocusManager != null) {
            mFocusManager.removeMessages();
            mFocusManager.clearFocusOnContinuous();
            mFocusManager = null;
        }
        mTeleManager = null;
        try {
            unbindDrawables(mRootView);
        } catch (Exception e) {
            Log.e(TAG, "unbindDrawables: ", e);
        }

        mRecordTextView = null;
        mCameraButton = null;
        mFlashButton = null;
        mBlankImage = null;
        mTextureView = null;
        mFocusAreaIndicator = null;
        mSurfaceTexture = null;
        mRecorderServiceHasInit = false;
        mService = null;
        mHandler = null;
        mMessenger = null;

        if (mRecordButton != null) {
          mRecordButton.setBackground(null);
          mRecordButton = null;
        }

        if (mRecordframe != null) {
          mRecordframe.setBackground(null);
          mRecordframe = null;
        }

        if (mHintframe != null) {
          mHintframe.setBackground(null);
          mHintframe = null;
        }

        mRecordedFileInfo = null;
        mThumbnailView = null;
        mRootView = null;
        mContext = null;

    }

    @Override
    public void setScreen(int screenId) {
        // Remembers which screen holds this widget; setCurScreen compares against it.
        Log.i(TAG, "---->setScreen() : "+screenId);
           mScreen = screenId;
    }
    public void startCameraOpenAnim() {
        startAnim(R.anim.anim_camera_open, R.drawable.camera_img10);
    }

    public void startCameraCloseAnim() {
        Log.i(TAG, "---->startCameraCloseAnim()");
        startAnim(R.anim.anim_camera_close, R.drawable.camera_img0);
    }

    /**
     * Loads the animation each time and plays it on the blank overlay; the resn argument is not
     * read here.
     */
    public void startAnim(int resid, int resn) {
        Log.i(TAG, "---->startAnim()");
        if (mBlankImage != null) {
            try {
                Log.i(TAG, "---->mBlankImage.startAnimation(mAnimation)");
                mAnimation = AnimationUtils.loadAnimation(mMyContext.getContext(), resid);
                mBlankImage.startAnimation(mAnimation);
            } catch (Exception e) {
                Log.i(TAG, "mBlankImage.startAnimation(mAnimation) has exception");
                e.printStackTrace();
            }
        }
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * Runs every message on the handler's thread against the frame, if it still exists; any
     * exception in a case is printed and the rest of the message is dropped.
     */
    static class MyHandler extends Handler {
        private final WeakReference<ShortcutWidgetFrame> mView;
        public MyHandler(ShortcutWidgetFrame view){
            mView = new WeakReference<ShortcutWidgetFrame>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ShortcutWidgetFrame view = mView.get();
            if (view != null) {
                Log.i(TAG, "---->handleMessage msg.what : " + msg.what);
                try {
                    switch (msg.what) {
                        case MSG_UPDATE_THUMBNAI:
                            view.updateThumbnailView((Bitmap) msg.obj);
                            break;
                        case MSG_START_CAMERA_OPEN_ANIM:
                            view.startCameraOpenAnim();
                            break;
                        case MSG_START_CAMERA_CLOSE_ANIM:
                            view.startCameraCloseAnim();
                            break;
                        case MSG_UPDATE_TIME:
                          // Shows the elapsed time from the message data, or the plain record
                          // label when the time equals the formatted zero.
                          String time = msg.getData().getString("time");
                          if(time.equals(view.mZeroTimer)){
                             view.mRecordTextView.setText(R.string.record);
                          } else {
                             view.mRecordTextView.setText(msg.getData().getString("time"));
                          }
                        break;
                        case MSG_SET_RESULT:
                            // arg1 is the recorded length in seconds: 125 gives minutes 2 and
                            // seconds 5 through mTimerFormat, followed by the file name from the
                            // data.
                            int timeTotal = msg.arg1;
                            String timeStr = String.format(view.mTimerFormat,
                                                  timeTotal / TIME_BASE,
                                                  timeTotal % TIME_BASE);
                            String name = msg.getData().getString("name");
                            view.mThumbnailView.setVisibility(View.GONE);
                            view.mHintframe.setVisibility(View.GONE);
                            if(view.mIsShortcutScreen){
                                view.mRecordframe.setVisibility(View.VISIBLE);
                            } else {
                                view.mRecordframe.setVisibility(View.GONE);
                            }
                            Log.i(TAG, "-----> Handler mRecordframe.setVisibility(View.VISIBLE)");
                            view.mRecordedFileInfo.setText(timeStr + "  " + name);
                        break;
                        case MSG_SHOW_HINT:
                            view.showHint();
                        break;
                        case MSG_ENABLE_ALL_BUTTON:
                            Log.i(TAG, "set mButtonEnable = true");
                            view.mButtonEnable = true;
                        break;
                        case MSG_HIDDEN_RECORD_HINT:
                            Log.i(TAG, "---> MSG_HIDDEN_RECORD_HINT");
                            view.hiddenRecordHint();
                        break;
                        case MSG_SEND_RECORDER_STATE:
                            // arg1 carries the recorder state and arg2 set to 1 marks the
                            // service's first report, after which onViewResume may trust
                            // mRecorderState.
                            view.mRecorderState = msg.arg1;
                            Log.d(TAG, "MSG_SEND_RECORDER_STATE msg.arg1:" +msg.arg1+", msg.arg2:"+msg.arg2);
                            if (msg.arg2 == 1) { //first init
                                if(view.mRecorderState == PAUSE_RECORDING_STATE){
                                    Log.d(TAG, "Recorder is pausing, we finish it");
                                    try {
                                        view.mService.send(Message.obtain(null, MSG_STOP_RECORD));
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                } else if(view.mRecorderState == IDLE_STATE){

                                }
                                view.mRecorderServiceHasInit = true;
                            }
                            // Idle resets the record button; recording switches the widget to
                            // record mode and animates the button.
                            if (view.mRecorderState == IDLE_STATE) {
                                view.mRecordTextView.setText(R.string.record);
                                view.mRecordButton.setBackgroundResource(R.drawable.btn_record);
                            } else if(view.mRecorderState == RECORDING_STATE){
                                view.setState(STATE_RECORD);
                                view.startRecordingAnim();
                            }
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void startRecordingAnim() {
        // The background resource is an animation list, so the cast gives the frame animation to
        // start.
        mRecordButton.setBackgroundResource(R.anim.anim_recording);
        AnimationDrawable animation = (AnimationDrawable) mRecordButton.getBackground();
        animation.start();
    }

    /**
     * Starts the service as well as binding it, so the service can keep running after the binding
     * ends. If binding fails no state will ever arrive, so the frame marks the recorder as
     * reported with its default idle state and tries to open the camera at once; that call does
     * nothing unless the frame is active.
     */
    void doBindService() {
        Log.i(TAG, "---->doBindService() ");
        try {
            mMyContext.getContext().startService(mServiceIntent);
            mIsBound = mMyContext.getContext().bindService(new Intent(mServiceIntent), mMyConnection.getConnection(),
                    Context.BIND_AUTO_CREATE);
            if (!mIsBound) {
                initParaAndOpenCamera(true);
                mRecorderServiceHasInit = true;
                }
            Log.e(TAG, "isBount " + mIsBound);
        } catch (Throwable t) {
            Log.e(TAG, "doBindService faile : ", t);
        }
    }

    /**
     * Unregisters mMessenger from the service, unbinds and clears mConnection; the service is
     * stopped only when the recorder is idle and no other frame remains, so a running recording
     * survives.
     */
    void doUnbindService() {
        Log.i(TAG, "---->doUnbindService() ");
        try {
            mRecorderServiceHasInit = false;
            if (mService != null) {
                Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            }
            mMyContext.getContext().unbindService(mMyConnection.getConnection());
            mConnection = null;
            if (mRecorderState == IDLE_STATE && !mIsDuplicateView) {
                 mMyContext.getContext().stopService(mServiceIntent);
                 Log.i(TAG, "---->stopService : ");
            }
        } catch (Throwable t) {
            Log.e(TAG, "doUnbindService faile : ", t);
        }
    }
    /**
     * Weak view reference that returns the view's current mConnection, which doUnbindService sets
     * to null.
     */
    static class MyConnection {
        private final WeakReference<ShortcutWidgetFrame> mView;
        public MyConnection(ShortcutWidgetFrame view){
            mView = new WeakReference<ShortcutWidgetFrame>(view);
        }

        public ServiceConnection getConnection() {
            return mView != null ? (mView.get().mConnection) : null;
        }
    }
    /**
     * Weak view reference that returns the view's mContext, which doCleanUp sets to null.
     */
    static class MyContext {
        private final WeakReference<ShortcutWidgetFrame> mView;
        public MyContext(ShortcutWidgetFrame view){
            mView = new WeakReference<ShortcutWidgetFrame>(view);
        }

        public Context getContext() {
            return mView != null ? (mView.get().mContext) : null;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected()");
            // This is called when the connection with the service has been
            // established; register our messenger with the service.
            mService = new Messenger(service);
            // onServiceDisconnected drops the messenger when the service's process dies; a reconnect
            // makes a new one.
            if (mMessenger == null) {
                mMessenger = new Messenger(mHandler);
            }
            Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
            msg.replyTo = mMessenger;
            // The register message always carries arg1 = 1; replyTo is where the service's state,
            // time and result messages go.
            msg.arg1 = 1;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException " + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected()");
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
            mMessenger = null;
        }
    };

    /**
     * Any media eject or mount broadcast updates the storage hint after SHOW_HINT_DELAY_TIME,
     * giving the mount state time to settle.
     */
    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent) {
           Log.i(TAG, "receive action: " + intent.getAction());
           String action = intent.getAction();
           if (Intent.ACTION_MEDIA_EJECT.equals(action)
                   || Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
           }
           mHandler.sendEmptyMessageDelayed(MSG_SHOW_HINT, SHOW_HINT_DELAY_TIME);
       }
   };

   /**
    * Dismisses the keyguard through the window manager service before an activity is started, so
    * it shows over the lock screen; any failure is only printed.
    */
   private void disableKeyguard() {
       try {
           WindowManagerGlobal.getWindowManagerService().dismissKeyguard(null, null);
       } catch (Exception e) {
           e.printStackTrace();
       }
   }

    private void openCameraDevice() {
        try{
            // Camera.open() with no id opens the first back-facing camera; a throw leaves mCamera
            // unchanged.
            mCamera = Camera.open();
            mCameraOpened = true;
        } catch (Throwable t) {
            Log.i(TAG, "openCameraDevice failed!!!");
            mCameraOpened = false;
        }
    }

    /**
     * Shows the hint frame when Util.hasStorage reports no storage and hides it otherwise; the
     * frame's text is whatever was last set.
     */
    private void showHint() {
        try{
            if (!Util.hasStorage(mMyContext.getContext())) {
                mHintframe.setVisibility(View.VISIBLE);
            } else {
                mHintframe.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.i(TAG, "showHint failed!!!");
        }
    }

    /**
     * Builds a new screen-bright wake lock each time; ON_AFTER_RELEASE keeps the screen on a
     * little longer after release.
     */
    private void enableWakeLock() {
        try{
            pManager = (PowerManager) mMyContext.getContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ON_AFTER_RELEASE, TAG);
            mWakeLock.acquire();
        } catch (Exception e) {
            Log.e(TAG, "enableWakeLock failed!!!");
        }
    }

    /**
     * Releasing a lock that is not held throws, and the catch only logs it.
     */
    private void disableWakeLock() {
        try{
            if (mWakeLock != null) {
                mWakeLock.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "disableWakeLock failed!!!");
        }
    }

    /**
     * Drops every kind of local message before the handler is nulled, so none runs against a
     * cleaned-up frame.
     */
    private void removeHandler() {
        try{
            if (mHandler != null) {
                mHandler.removeMessages(MSG_SEND_RECORDER_STATE);
                mHandler.removeMessages(MSG_UPDATE_TIME);
                mHandler.removeMessages(MSG_SET_RESULT);
                mHandler.removeMessages(MSG_UPDATE_THUMBNAI);
                mHandler.removeMessages(MSG_START_CAMERA_OPEN_ANIM);
                mHandler.removeMessages(MSG_START_CAMERA_CLOSE_ANIM);
                mHandler.removeMessages(MSG_SHOW_HINT);
                mHandler.removeMessages(MSG_ENABLE_ALL_BUTTON);
                mHandler.removeMessages(MSG_HIDDEN_RECORD_HINT);
            }
        } catch (Exception e) {
            Log.e(TAG, "removeHandler failed!!!");
        }
    }

    @Override
    public void onDetachedFromWindow() {
        Log.e(TAG, "---->onDetachedFromWindow");
        // Cleanup runs before the superclass detach.
        doCleanUp();
        super.onDetachedFromWindow();
    }

    private void setState(int state){
      mState = state;
    }

    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
      @Override
      public void onCallStateChanged(int state, String incomingNumber) {
        // Ringing and off-hook both count as the phone being in use.
        if(state != TelephonyManager.CALL_STATE_IDLE){
            mPhoneIsUsing = true;
        } else {
            mPhoneIsUsing = false;
        }
      }
    };

    /**
     * Disables the three buttons and restarts a single BUTTON_CLICK_DELAY_TIME timer, so only the
     * last click's delay counts.
     */
    private void ProcessButtonState( ) {
        if(mHandler != null){
            mButtonEnable = false;
            Log.i(TAG, "set mButtonEnable = false ");
            if (mHandler.hasMessages(MSG_ENABLE_ALL_BUTTON)) {
                 mHandler.removeMessages(MSG_ENABLE_ALL_BUTTON);
            }
            mHandler.sendEmptyMessageDelayed(MSG_ENABLE_ALL_BUTTON, BUTTON_CLICK_DELAY_TIME);
        }
    }

    /**
     * Replaces the storage hint text with the record error; hiddenRecordHint puts the storage text
     * back.
     */
    private void showRecordHint() {
        mThumbnailView.setVisibility(View.GONE);
        mRecordframe.setVisibility(View.GONE);
        mHintText.setText(R.string.record_error);
        mHintframe.setVisibility(View.VISIBLE);
    }

    private void hiddenRecordHint() {
        setHintTextDefault();
        mHintframe.setVisibility(View.GONE);
    }

    private void setHintTextDefault() {
        mHintText.setText(R.string.no_storage);
    }

    /**
     * Drops image and background drawables through the whole tree so they no longer call back into
     * the views. AdapterView is not recursed into, because its removeAllViews throws
     * UnsupportedOperationException.
     */
    private void unbindDrawables(View view) {
        if (view instanceof ImageView) {
            ImageView iv = (ImageView)view;
            iv.setImageDrawable(null);
            iv.setBackground(null);
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
            view.setBackgroundResource(0);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup)view).getChildAt(i));
            }
            ((ViewGroup)view).removeAllViews();
        }
    }

    /**
     * Frees the camera when a phone-state or screen-off broadcast arrives; any failure is only
     * logged.
     */
    private void releaseCamera(){
        try{
            if (mCamera != null){
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                mInitFlag = false;
                // The torch went off with the camera, so its screen wake lock goes too.
                disableWakeLock();
                // With the preview gone, the camera button opens it again (see its idle branch).
                if (mState == STATE_CAMERA) {
                    setState(IDLE_STATE);
                }
                Log.i(TAG, "---->releaseCamera() ");
            }
        }catch(Throwable t){
            Log.i(TAG, "---->releaseCamera: ", t);
        }
    }

    /**
     * Any phone-state change or screen-off releases the camera so another app can use it.
     */
    private final BroadcastReceiver mPhoneStateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
           Log.i(TAG, "receive action: " + intent.getAction());
           releaseCamera();
        }
    };

    /**
     * Saves the JPEG on a new thread so the insert and decode stay off the caller's thread.
     * initCamera(true) then restarts the preview, which stops after a picture is taken.
     */
    Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.i(TAG, "---->PictureCallback onPictureTaken");
                mJpgSaving = new Thread(new Runnable(){
                    @Override
                    public void run(){
                        storeImage(data);
                    }
                });
                mJpgSaving.start();
            initCamera(true);
        }
    };

    /**
     * Built in init() and kept only for registering the two receivers.
     */
    private IntentFilter mStateFilter;
    private IntentFilter mPhoneStateFilter;

}
