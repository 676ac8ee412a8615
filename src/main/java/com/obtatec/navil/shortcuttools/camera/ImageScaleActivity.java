/*
 * Displays one image file whose path arrives in the "imagePath" intent extra, in a window with an
 * action bar that hides its icon and title. The options menu offers a delete item that removes the
 * file and closes the activity.
 */
package com.obtatec.navil.shortcuttools.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;

import com.obtatec.navil.shortcuttools.R;

import java.io.File;

/**
 * 图片放大显示控件
 */
public class ImageScaleActivity extends Activity{
    private static final int NULL = 0;
    private static final int DRAG = 10;//拖动
    private static final int SCALE = 11;//缩放

    private int mode = NULL;
    private float mStartX;
    private ActionBar mActionBar;
    Bitmap mBitmap = null;
    ImageView mImageView =null;
    String mImagePath =null;
    MyImageView image;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, or Android throws; it enables the
        // action bar that getActionBar returns below.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        this.setContentView(R.layout.image_scale);
        // Without this extra the path is null, and new File(null) below throws a
        // NullPointerException.
        mImagePath = getIntent().getStringExtra("imagePath");
        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.show();
        mImageView = this.findViewById(R.id.scaleImg);
        //图片显示
        mImageView.setImageURI(Uri.fromFile(new File(mImagePath)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_scale_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        if (item.getItemId() == R.id.menu_delete)
        {
            // The result of delete() is not checked, so the activity finishes whether or not the
            // file was removed.
            new File(mImagePath).delete();
            finish();
        }
        return true;
    }

    private float calculate(float x1 ,float x2){
        return x1 - x2;
    }
    @Override
    protected void onDestroy() 
    {
        // Recycles the bitmap only if one is held and not yet recycled, then drops the reference.
        if ((mBitmap != null) && (! mBitmap.isRecycled()))
        {
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDestroy();
    }
}
