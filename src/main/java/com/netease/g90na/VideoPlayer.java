/*
 * Reads every setting from its launching intent and plays one video on a SurfaceView over a black
 * root. The player is made only once the surface exists, then prepared asynchronously and sized in
 * onPrepared. It is released when the surface is destroyed. Completion, a failed setup, or an
 * enabled touch all end the activity through finish.
 */
package com.netease.g90na;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Plays the video Client.playVideo names: "videoPath", from the assets when "inAsset". Scale mode 0
 * keeps the video's aspect ratio, any other stretches it over the screen; with a control mode other
 * than 0 a touch skips the video. The activity ends with the video.
 */
public class VideoPlayer extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private SurfaceView m_surface;
    private MediaPlayer m_player;
    private int m_scale_mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and used in onPrepared, once the video size is known.
        m_scale_mode = getIntent().getIntExtra("videoScaleMode", 0);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        m_surface = new SurfaceView(this);
        // The surface starts full-screen. onPrepared may shrink it, and CENTER then keeps it in
        // the middle with black bars.
        root.addView(m_surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        if (getIntent().getIntExtra("videoControlMode", 0) != 0) {
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        setContentView(root);
        // Playback setup waits for surfaceCreated, because setDisplay needs a live holder.
        m_surface.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        String path = getIntent().getStringExtra("videoPath");
        m_player = new MediaPlayer();
        try {
            if (getIntent().getBooleanExtra("inAsset", false)) {
                // The path is relative to the assets folder. The descriptor's offset and length
                // pick the file's bytes out of the package.
                AssetFileDescriptor afd = getAssets().openFd(path);
                m_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer documents that the descriptor may be closed once setDataSource
                // returns.
                afd.close();
            } else {
                m_player.setDataSource(path);
            }
            m_player.setDisplay(holder);
            m_player.setOnPreparedListener(this);
            m_player.setOnCompletionListener(this);
            // prepareAsync keeps the UI thread free; playback starts in onPrepared.
            m_player.prepareAsync();
        } catch (Exception e) {
            Log.e("NeoX", "can't play video " + path + ": " + e);
            // Any setup failure, such as a missing asset, ends the activity without playing.
            finish();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int vw = mp.getVideoWidth(), vh = mp.getVideoHeight();
        View root = (View) m_surface.getParent();
        // Zero sizes skip the fit, so the division never sees zero and the surface stays
        // full-screen.
        if (m_scale_mode == 0 && vw > 0 && vh > 0 && root.getWidth() > 0 && root.getHeight() > 0) {
            // Aspect fit: a 1280×720 video in a 2400×1080 root gives min(1.875, 1.5) = 1.5, a
            // 1920×1080 surface.
            float scale = Math.min((float) root.getWidth() / vw, (float) root.getHeight() / vh);
            m_surface.setLayoutParams(new FrameLayout.LayoutParams((int) (vw * scale), (int) (vh * scale), Gravity.CENTER));
        }
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Nulling after release means a second destroy does nothing, and a new surfaceCreated
        // builds a fresh player.
        if (m_player != null) {
            m_player.release();
            m_player = null;
        }
    }
}
