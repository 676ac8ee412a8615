package com.obtatec.navil.shortcuttools;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The start: a launcher adds the widget on a phone (see Phone) and goes to its screen; this
 * prints what the widget then shows. Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShortcutWidgetFrame frame = Phone.addWidget();
        ShadowCamera camera = Phone.camera(frame);
        System.out.println("camera preview: " + (camera != null && camera.isPreviewing() ? "running" : "stopped"));
        System.out.println("record label: " + ((TextView) frame.findViewById(R.id.recordText)).getText());
        for (int id : new int[] {R.id.thumbnailView, R.id.recordframe, R.id.hintframe}) {
            System.out.println(frame.getResources().getResourceEntryName(id) + ": "
                    + (frame.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
    }
}
