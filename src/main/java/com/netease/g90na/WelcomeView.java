/*
 * Uses one ImageView as the whole content and ends through two separate finish calls: one from a
 * tap, one from a delayed post on the view.
 */
package com.netease.g90na;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * The welcome screen: the app icon on black, closed by a touch or after two seconds.
 */
public class WelcomeView extends Activity {
    private static final int SHOW_MS = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        // CENTER draws the icon at its own size without scaling, and the black background fills
        // the rest.
        image.setScaleType(ImageView.ScaleType.CENTER);
        image.setImageResource(R.drawable.ic_launcher);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(image);
        // Posted on the view, so it runs on the UI thread 2000 ms later even if a tap has already
        // called finish.
        image.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SHOW_MS);
    }
}
