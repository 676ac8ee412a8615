/*
 * Robolectric tests that drive the widget frame through the Phone helper. Each test starts from a
 * freshly booted phone with the widget already on screen. Tests click buttons, send touch events
 * to the preview surface, and send broadcasts or Messenger messages to the recorder service. They
 * then check the frame's mState, the shadow of its camera, the views and the intents that were
 * started. Clicks go through click, which idles the main looper for the debounce window so the
 * next click is accepted. Detaching the frame from its window runs the widget's cleanup, and some
 * tests do this partway through and then show a new frame.
 */
package com.obtatec.navil.shortcuttools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtatec.navil.shortcuttools.camera.FocusManager;
import com.obtatec.navil.shortcuttools.camera.ImageManager;
import com.obtatec.navil.shortcuttools.stubs.RecorderMessengerService;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ShortcutWidgetFrameTest {
    /**
     * The frame's click lockout in milliseconds. buttonsIgnoreClicksForDebounceTime checks the
     * edges at 599 and 600.
     */
    private static final int DEBOUNCE = 600;
    /** What the recorder app's own screen sends its service. */
    private static final int RECORDER_START = 5;
    /**
     * Used to leave a recording paused, the way the recorder's own screen would, before the widget
     * looks at it.
     */
    private static final int RECORDER_PAUSE = 6;

    private ShortcutWidgetFrame frame;

    @Before
    public void addWidget() {
        frame = Phone.addWidget();
    }

    @After
    public void removeWidget() {
        // The guard is needed because a test may already have detached the frame before this After
        // method runs.
        if (frame.getParent() != null) {
            ((ViewGroup) frame.getParent()).removeView(frame);
        }
    }

    private View view(int id) {
        return frame.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Idling past the lockout keeps the next click in a test from being ignored. Posted work
        // due within that time, such as a focus reset or the recording timer, also runs.
        Phone.idleFor(DEBOUNCE);
    }

    private Camera.Parameters cameraSettings() {
        // Reads the parameters of whichever camera the frame holds now. This throws
        // NullPointerException when the frame has none open.
        return Phone.openCamera(frame).getParameters();
    }

    private static float endAlpha(View view) {
        Animation animation = view.getAnimation();
        Transformation t = new Transformation();
        // An animation that has not started yet reports a negative start time. Clamping to 0 gives
        // a time it can be sampled at.
        long start = Math.max(animation.getStartTime(), 0);
        // The first call starts the animation at start. The second samples it at its end, so t
        // ends up holding the final alpha.
        animation.getTransformation(start, t);
        animation.getTransformation(start + animation.getDuration(), t);
        return t.getAlpha();
    }

    private File takePicture() throws Exception {
        view(R.id.camera).performClick();
        // Waits for the frame's mJpgSaving thread to end before the path is read back from the
        // frame.
        frame.mJpgSaving.join();
        Phone.idleFor(DEBOUNCE);
        return new File(frame.getFilePathByUri(Phone.app()));
    }

    // The screen switch opens the preview; leaving with the torch on releases the camera.
    @Test
    public void screenSwitchOpensPreviewAndLeavingWithTorchReleasesCamera() {
        ShadowCamera camera = Phone.camera(frame);
        assertTrue(camera.isPreviewing());
        assertEquals(ShortcutWidgetFrame.STATE_CAMERA, frame.mState);
        // Waits out OPEN_CAMERA_NEED_TIME, after which the blank cover must have faded to fully
        // transparent.
        Phone.idleFor(ShortcutWidgetFrame.OPEN_CAMERA_NEED_TIME);
        assertEquals(0f, endAlpha(view(R.id.blankImg)), 0f);

        click(R.id.flash);
        // Any screen other than WIDGET_SCREEN counts as leaving.
        frame.setCurScreen(2);
        assertTrue(camera.isReleased());
        assertNull(Phone.camera(frame));

        frame.setCurScreen(Phone.WIDGET_SCREEN);
        assertTrue(Phone.camera(frame).isPreviewing());
        assertEquals(ShortcutWidgetFrame.STATE_CAMERA, frame.mState);
    }

    // Pictures land in the camera folder and the media store, whose row gives the
    // file's path back; the thumbnail shows the newest.
    @Test
    public void takePictureSavesJpegAndShowsThumbnail() throws Exception {
        // Before any picture exists, the path lookup gives an empty string.
        assertEquals("", frame.getFilePathByUri(Phone.app()));
        File first = takePicture();
        Bitmap firstThumbnail = ((BitmapDrawable) ((ImageView) view(R.id.thumbnailView)).getDrawable()).getBitmap();
        Thread.sleep(1000); // picture names are to the second of the wall clock
        File second = takePicture();

        for (File picture : new File[] {first, second}) {
            assertEquals(ImageManager.getImageBucketName(Phone.app()), picture.getParent());
            assertTrue(picture.length() > 0);
        }
        assertNotEquals(first, second);
        long taken = 1765880955000L; // an hour apart, same minute and second
        // createName is private, so it is called by reflection. Two times one hour apart must give
        // different names, so the hour has to be part of the name.
        assertNotEquals(ReflectionHelpers.callInstanceMethod(frame, "createName", ClassParameter.from(long.class, taken)),
                ReflectionHelpers.callInstanceMethod(frame, "createName", ClassParameter.from(long.class, taken + 3600000)));
        assertEquals(View.VISIBLE, view(R.id.thumbnailView).getVisibility());
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) view(R.id.thumbnailView)).getDrawable()).getBitmap();
        assertNotEquals(firstThumbnail, thumbnail);
        // One eighth of 1920 is 240 pixels.
        assertEquals(1920 / 8, thumbnail.getWidth());
        assertTrue(Phone.camera(frame).isPreviewing());

        click(R.id.flash);
        // With the torch on, the camera button takes the frame back to preview with the flash off.
        click(R.id.camera);
        assertEquals(ShortcutWidgetFrame.STATE_CAMERA, frame.mState);
        assertTrue(Phone.camera(frame).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cameraSettings().getFlashMode());
    }

    // The thumbnail opens the saved picture, and again for a later picture.
    @Test
    public void thumbnailOpensSavedPicture() throws Exception {
        takePicture();
        Uri first = frame.mUri;
        click(R.id.thumbnailView);
        Intent view = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(first, view.getData());
        assertEquals("image/*", view.getType());

        Thread.sleep(1000);
        takePicture();
        // The thumbnail is clicked after onResume and must then open the newest picture, whose Uri
        // is in mUri.
        frame.onResume();
        click(R.id.thumbnailView);
        Uri second = shadowOf(Phone.app()).getNextStartedActivity().getData();
        assertEquals(frame.mUri, second);
        assertNotEquals(first, second);
    }

    // The torch turns on with the preview closed, and off again with the preview back.
    @Test
    public void torchTurnsOnAndOff() {
        click(R.id.flash);
        assertEquals(ShortcutWidgetFrame.STATE_FLASH, frame.mState);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cameraSettings().getFlashMode());
        assertFalse(Phone.camera(frame).isPreviewing());
        // Turning the torch on takes a wake lock, and turning it off must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        click(R.id.flash);
        assertEquals(ShortcutWidgetFrame.STATE_CAMERA, frame.mState);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cameraSettings().getFlashMode());
        assertTrue(Phone.camera(frame).isPreviewing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // Record, show the time, stop and show the result; the file is the recorder's.
    @Test
    public void recordStartsAndStopsWithResult() {
        click(R.id.record);
        assertEquals(ShortcutWidgetFrame.STATE_RECORD, frame.mState);
        assertTrue(((AnimationDrawable) view(R.id.record).getBackground()).isRunning());
        // The 600 ms idled by click plus these 1500 ms gives 2100 ms since the start, so the timer
        // reads 00:02.
        Phone.idleFor(1500);
        assertEquals("00:02", ((TextView) view(R.id.recordText)).getText().toString());

        click(R.id.record);
        File recording = Phone.recorder.getRecordingFile();
        assertTrue(recording.exists());
        assertEquals(View.VISIBLE, view(R.id.recordframe).getVisibility());
        // The result line is the final duration, two spaces, then the name of the file the
        // recorder reports.
        assertEquals("00:02  " + recording.getName(), ((TextView) view(R.id.recorded_file_info)).getText().toString());
        assertEquals("Record", ((TextView) view(R.id.recordText)).getText().toString());
        assertEquals(ShortcutWidgetFrame.STATE_CAMERA, frame.mState);
    }

    // A paused recording is resumed by the button; during a call the button refuses.
    @Test
    public void recordResumesPausedRecordingAndRefusesDuringCall() throws Exception {
        click(R.id.record);
        recorder().send(Message.obtain(null, RECORDER_PAUSE));
        Phone.idle();
        // With the recording paused from outside, this click must resume it rather than start a
        // new one.
        click(R.id.record);
        assertEquals(RecorderMessengerService.RECORDING_STATE, (int) ReflectionHelpers.getField(Phone.recorder, "mState"));
        assertEquals(ShortcutWidgetFrame.STATE_RECORD, frame.mState);

        click(R.id.record);
        shadowOf((TelephonyManager) frame.getContext().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // This click is made without idling, so the hint can be checked before its timer hides it.
        view(R.id.record).performClick();
        assertEquals(View.VISIBLE, view(R.id.hintframe).getVisibility());
        assertEquals(Phone.app().getString(R.string.record_error), ((TextView) view(R.id.hint_text)).getText().toString());
        Phone.idleFor(1000);
        assertEquals(View.GONE, view(R.id.hintframe).getVisibility());
        // After 1 s the hint is hidden and its text is set back to the no-storage message.
        assertEquals(Phone.app().getString(R.string.no_storage), ((TextView) view(R.id.hint_text)).getText().toString());
        assertEquals(ShortcutWidgetFrame.STATE_CAMERA, frame.mState);
    }

    // The result text opens the recorder's list of recordings.
    @Test
    public void resultTextOpensRecordingsList() {
        click(R.id.record);
        click(R.id.record);
        view(R.id.recorded_file_info).performClick();
        Intent list = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("com.android.soundrecorder.AllFolderFileList", list.getAction());
        // Tested as a bit because other flags may also be set.
        assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Builds one MotionEvent with one pointer for each (x, y) pair in xy and sends it to the
     * preview surface. Pointer ids run 0, 1 and so on, so a pair's index is also its id.
     */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view(R.id.mySurfaceView).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private int indicator() {
        Drawable look = view(R.id.focus_indicator).getBackground();
        // Gives 0 when the indicator has no background, as after clear. Otherwise it gives the
        // drawable resource the background was made from.
        return look == null ? 0 : shadowOf(look).getCreatedFromResId();
    }

    // A tap focuses there; the camera's answer shows, and the indicator resets 1 s later.
    @Test
    public void tapFocusesOnTappedArea() {
        ShadowCamera camera = Phone.camera(frame);
        // The sensor area comes out centred at 0, 0: a square of 500 units spanning -250 to 250.
        tap(140, 140);
        List<Camera.Area> areas = cameraSettings().getFocusAreas();
        assertEquals(new Rect(-250, -250, 250, 250), areas.get(0).rect); // the driver's -1000..1000
        assertTrue(camera.hasRequestedAutoFocus());
        assertEquals(R.drawable.ic_focus_focusing, indicator());

        camera.invokeAutoFocusCallback(true, null);
        assertEquals(R.drawable.ic_focus_focused, indicator());
        Phone.idleFor(500);
        // The result is still shown at 500 ms and is gone by 1000 ms, so the frame's reset falls
        // in between.
        assertEquals(R.drawable.ic_focus_focused, indicator());
        Phone.idleFor(500);
        assertEquals(0, indicator());
    }

    // The tap area stays inside the preview; a failed answer shows; a new tap restarts focusing;
    // continuous focus shows only while idle and clears itself.
    @Test
    public void focusRules() {
        ShadowCamera camera = Phone.camera(frame);
        tap(5, 275);
        // Bottom left of the preview is the sensor's bottom right: the preview is turned 90 degrees.
        assertEquals(new Rect(500, 500, 1000, 1000), cameraSettings().getFocusAreas().get(0).rect);
        // Near the edge the indicator stays inside the preview: its left margin is 0 rather than
        // negative, and its top margin is 210.
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view(R.id.focus_indicator_rotate_layout).getLayoutParams();
        assertEquals(0, margins.leftMargin);
        assertEquals(210, margins.topMargin);
        camera.invokeAutoFocusCallback(false, null);
        assertEquals(R.drawable.ic_focus_failed, indicator());

        FocusManager focus = ReflectionHelpers.getField(frame, "mFocusManager");
        focus.onAutoFocusMoving(true);
        // Continuous-focus movement is ignored while a tap's result is still shown, so the failed
        // look stays.
        assertEquals(R.drawable.ic_focus_failed, indicator());
        tap(140, 140);
        // A new tap starts focusing again even though the earlier result has not been reset.
        assertTrue(camera.hasRequestedAutoFocus());
        assertEquals(R.drawable.ic_focus_focusing, indicator());
        camera.invokeAutoFocusCallback(true, null);
        // Lets the tap's result reset so that focus is idle again.
        Phone.idleFor(1000);

        focus.onAutoFocusMoving(true);
        // Once idle, movement shows focusing and stopping shows focused. The focused look then
        // clears within the 1000 ms idled.
        assertEquals(R.drawable.ic_focus_focusing, indicator());
        focus.onAutoFocusMoving(false);
        assertEquals(R.drawable.ic_focus_focused, indicator());
        Phone.idleFor(1000);
        assertEquals(0, indicator());
    }

    /**
     * Puts one finger down at (100, 140) and a second one startSpacing pixels to its right. The
     * second finger then moves to spacing pixels away, moves times, and both fingers lift. Pointer
     * index 1 is shifted into the action for the second finger's down and up.
     */
    private void pinch(float startSpacing, float spacing, int moves) {
        touch(MotionEvent.ACTION_DOWN, 100, 140);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 140, 100 + startSpacing, 140);
        for (int i = 0; i < moves; i++) {
            touch(MotionEvent.ACTION_MOVE, 100, 140, 100 + spacing, 140);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 140, 100 + spacing, 140);
        touch(MotionEvent.ACTION_UP, 100, 140);
    }

    // Spreading two fingers zooms in, pinching zooms out, never past the ratios' ends.
    @Test
    public void pinchZoomsWithinRatios() {
        pinch(40, 160, 3);
        // Three moves from 40 to 160 pixels raise the zoom by one step. Forty moves reach
        // getMaxZoom and go no further.
        assertEquals(1, cameraSettings().getZoom());
        pinch(40, 160, 40);
        assertEquals(cameraSettings().getMaxZoom(), cameraSettings().getZoom());
        pinch(200, 50, 10);
        int zoom = cameraSettings().getZoom();
        // Ten moves inward lower the zoom only part way. Forty moves reach 0 and stop there.
        assertTrue(zoom > 0 && zoom < cameraSettings().getMaxZoom());
        pinch(200, 50, 40);
        assertEquals(0, cameraSettings().getZoom());
        // A two-finger gesture must not count as a tap, so no autofocus is requested.
        assertFalse(Phone.camera(frame).hasRequestedAutoFocus());
    }

    // An eject shows the no-storage hint 500 ms later, a mount hides it.
    @Test
    public void storageHintFollowsMediaBroadcasts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        Phone.idle();
        // Right after the eject broadcast the hint is still hidden. It appears once 500 ms have
        // passed.
        assertEquals(View.GONE, view(R.id.hintframe).getVisibility());
        Phone.idleFor(500);
        assertEquals(View.VISIBLE, view(R.id.hintframe).getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        Phone.idleFor(500);
        assertEquals(View.GONE, view(R.id.hintframe).getVisibility());
    }

    // A phone-state change or screen off releases the camera and the torch's wake lock; the
    // camera button opens it again.
    @Test
    public void phoneStateAndScreenOffReleaseCamera() {
        ShadowCamera camera = Phone.camera(frame);
        // A phone-state broadcast with no extras is enough to release the camera.
        Phone.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        Phone.idle();
        assertTrue(camera.isReleased());
        click(R.id.camera);
        assertTrue(Phone.camera(frame).isPreviewing());

        camera = Phone.camera(frame);
        click(R.id.flash);
        // Screen off with the torch on releases both the camera and the torch's wake lock.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Phone.idle();
        assertTrue(camera.isReleased());
        assertNull(Phone.camera(frame));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // Removal unregisters the receivers and its recorder client, unbinds and stops the idle
    // recorder, releases the camera.
    @Test
    public void removalCleansUp() {
        ShadowCamera camera = Phone.camera(frame);
        int receivers = shadowOf(Phone.app()).getRegisteredReceivers().size();
        removeWidget();
        // Removal leaves two fewer receivers, exactly one unbound connection, and a stop request
        // for the recorder's action.
        assertEquals(receivers - 2, shadowOf(Phone.app()).getRegisteredReceivers().size());
        assertEquals(1, shadowOf(Phone.app()).getUnboundServiceConnections().size());
        assertEquals(RecorderMessengerService.ACTION, shadowOf(Phone.app()).getNextStoppedService().getAction());
        // Lets the recorder service handle its queued messages before mClients is read.
        Phone.idle();
        assertTrue(((List<?>) ReflectionHelpers.getField(Phone.recorder, "mClients")).isEmpty());
        assertTrue(camera.isReleased());
    }

    // The buttons ignore clicks for 600 ms after an accepted one.
    @Test
    public void buttonsIgnoreClicksForDebounceTime() {
        long clicked = SystemClock.uptimeMillis();
        // Both clicks come on the same tick, so the second flash click is ignored.
        view(R.id.flash).performClick();
        view(R.id.flash).performClick();
        assertEquals(ShortcutWidgetFrame.STATE_FLASH, frame.mState);
        // At 599 ms after the accepted click, the camera click is still rejected. One millisecond
        // later, at 600, it is taken.
        Phone.idleFor(clicked + DEBOUNCE - 1 - SystemClock.uptimeMillis());
        view(R.id.camera).performClick();
        assertEquals(ShortcutWidgetFrame.STATE_FLASH, frame.mState);
        Phone.idleFor(1);
        view(R.id.camera).performClick();
        assertEquals(ShortcutWidgetFrame.STATE_CAMERA, frame.mState);
    }

    // The recorder's first report of a paused recording finishes it; without the recorder app the
    // record button only changes the widget's state.
    @Test
    public void recorderStateReplies() throws Exception {
        removeWidget();
        // Starts and then pauses a recording while no widget is shown.
        recorder().send(Message.obtain(null, RECORDER_START));
        recorder().send(Message.obtain(null, RECORDER_PAUSE));
        Phone.idle();
        frame = Phone.showWidget();
        // The new widget finishes the paused recording: the service is idle and the file exists.
        assertEquals(RecorderMessengerService.IDLE_STATE, (int) ReflectionHelpers.getField(Phone.recorder, "mState"));
        assertTrue(Phone.recorder.getRecordingFile().exists());
        assertTrue(Phone.camera(frame).isPreviewing());

        removeWidget();
        // With the recorder's action unbindable, the widget cannot reach the recorder. The record
        // button then only switches the state and stops the preview.
        shadowOf(Phone.app()).declareActionUnbindable(RecorderMessengerService.ACTION);
        frame = Phone.showWidget();
        assertTrue(Phone.camera(frame).isPreviewing());
        click(R.id.record);
        assertEquals(ShortcutWidgetFrame.STATE_RECORD, frame.mState);
        assertFalse(Phone.camera(frame).isPreviewing());
    }

    private static Messenger recorder() {
        // Calls onBind directly, so messages reach the service without going through the widget's
        // connection.
        return new Messenger(Phone.recorder.onBind(null));
    }
}
