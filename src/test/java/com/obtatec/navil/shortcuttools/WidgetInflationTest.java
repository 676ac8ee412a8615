/*
 * Checks that inflating the widget's initial layout through RemoteViews, after a full boot, gives
 * a frame that holds every control the other tests look up by id.
 */
package com.obtatec.navil.shortcuttools;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetInflationTest {
    @Test
    public void launcherInflatesInitialLayoutIntoBoundFrame() {
        Phone.boot();
        View frame = Phone.inflateWidget();
        for (int child : new int[] {R.id.record, R.id.camera, R.id.flash, R.id.mySurfaceView, R.id.thumbnailView,
                R.id.recordframe, R.id.hintframe, R.id.focus_indicator}) {
            assertNotNull(frame.findViewById(child));
        }
    }
}
