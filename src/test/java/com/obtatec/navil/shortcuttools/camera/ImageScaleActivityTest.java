/*
 * A Robolectric test that writes a 40×30 JPEG into the app's files folder and starts
 * ImageScaleActivity with that file's path as the "imagePath" extra. It then checks that the
 * picture shows under the action bar with the expected menu, and that the delete item removes the
 * file and finishes the activity.
 */
package com.obtatec.navil.shortcuttools.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.widget.ImageView;

import com.obtatec.navil.shortcuttools.R;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ImageScaleActivityTest {
    private File picture;
    private ImageScaleActivity activity;

    @Before
    public void showPicture() throws Exception {
        picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.jpg");
        // The file must be a real JPEG so that the image view can decode it; its 40-pixel width is
        // what the first test checks.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageScaleActivity.class)
                .putExtra("imagePath", picture.getPath());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // action bar and views exist before any test runs.
        activity = Robolectric.buildActivity(ImageScaleActivity.class, intent).setup().get();
    }

    @Test
    public void showsPictureUnderActionBarWithMenu() {
        assertTrue(activity.getActionBar().isShowing());
        ImageView image = activity.findViewById(R.id.scaleImg);
        // 40 matches the width written in showPicture, which shows the view holds the decoded
        // file.
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        // This menu is filled only by the activity's own onCreateOptionsMenu, so the visibility
        // checks below test that method alone.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(menu.findItem(R.id.menu_delete).isVisible());
        assertFalse(menu.findItem(R.id.menu_delete7).isVisible());
    }

    @Test
    public void deleteRemovesPictureAndCloses() {
        // The click goes through the activity's item handling; the checks after it see its effect
        // at once, since nothing in this test waits for later work.
        assertTrue(Shadows.shadowOf(activity).clickMenuItem(R.id.menu_delete));
        assertFalse(picture.exists());
        assertTrue(activity.isFinishing());
    }
}
