package com.obtatec.navil.shortcuttools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.hardware.Camera;
import android.provider.MediaStore;

import com.obtatec.navil.shortcuttools.stubs.MediaStoreImagesProvider;
import com.obtatec.navil.shortcuttools.stubs.RecorderMessengerService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system and the launcher, for the start and the tests alike: a phone with the sound
 * recorder app, a mounted SD card, the media store and a fresh back camera, whose launcher adds
 * the widget, shows it in its window and switches to its screen.
 */
public final class Phone {
    public static final int WIDGET_SCREEN = 1;

    public static RecorderMessengerService recorder;

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The system: each run starts on a phone as it is when the widget is added. */
    public static void boot() {
        ShadowCamera.clearCameraInfo();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreImagesProvider.class, MediaStore.AUTHORITY);
        recorder = Robolectric.buildService(RecorderMessengerService.class).create().get();
        Intent bind = new Intent(RecorderMessengerService.ACTION).setPackage(RecorderMessengerService.PACKAGE);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(RecorderMessengerService.PACKAGE, RecorderMessengerService.class.getName()),
                recorder.onBind(bind));
    }

    /** The launcher: inflates the widget's initial layout through RemoteViews. */
    public static ShortcutWidgetFrame inflateWidget() {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app()));
        int id = manager.createWidget(ShortcutToolsWidget.class, R.layout.shortcut_widget);
        return (ShortcutWidgetFrame) manager.getViewFor(id);
    }

    /** Boots the phone, then adds the widget. */
    public static ShortcutWidgetFrame addWidget() {
        boot();
        return showWidget();
    }

    /** Adds the widget to the launcher's window on its screen and goes to that screen. */
    public static ShortcutWidgetFrame showWidget() {
        ShortcutWidgetFrame frame = inflateWidget();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        launcher.setContentView(frame);
        frame.setScreen(WIDGET_SCREEN);
        frame.setCurScreen(WIDGET_SCREEN);
        idle();
        return frame;
    }

    /** The camera the frame holds, or null when it has none open. */
    public static Camera openCamera(ShortcutWidgetFrame frame) {
        return ReflectionHelpers.getField(frame, "mCamera");
    }

    /** The stand-in behind the frame's camera, or null when it has none open. */
    public static ShadowCamera camera(ShortcutWidgetFrame frame) {
        Camera camera = openCamera(frame);
        return camera == null ? null : shadowOf(camera);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
