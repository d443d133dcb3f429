/*
 * Shows one image in a zoomable ImageViewTouch, loading the address from the launching intent's
 * "imageUrl" extra through the shared Singleton.imageLoader.
 */
package com.ixrilor.ust;

import android.app.Activity;
import android.os.Bundle;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageScreenActivity extends Activity {

    private final String TAG = "ImageScreenActivity.java";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_screen);

        ImageViewTouch image = (ImageViewTouch)this.findViewById(R.id.image);

        String imageUrl = getIntent().getStringExtra("imageUrl");

        Singleton.imageLoader.displayImage(imageUrl, image);

    }
}
