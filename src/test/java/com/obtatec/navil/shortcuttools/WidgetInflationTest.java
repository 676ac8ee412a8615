package com.obtatec.navil.shortcuttools;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetInflationTest {
    @Test
    public void launcherInflatesInitialLayoutIntoBoundFrame() {
        ShadowAppWidgetManager manager = Shadows.shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = manager.createWidget(ShortcutToolsWidget.class, R.layout.shortcut_widget);
        View view = manager.getViewFor(id);
        assertTrue(view instanceof ShortcutWidgetFrame);
        for (int child : new int[] {R.id.record, R.id.camera, R.id.flash, R.id.mySurfaceView, R.id.thumbnailView,
                R.id.recordframe, R.id.hintframe, R.id.focus_indicator}) {
            assertNotNull(view.findViewById(child));
        }
    }
}
