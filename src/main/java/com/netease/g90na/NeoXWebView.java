/*
 * Creates one WebView with JavaScript on and adds it hidden over the activity's content; show and
 * hide only toggle its visibility. When a page opens a file chooser, its ValueCallback is kept and
 * the picker is started for a result. The hosting activity must pass its onActivityResult here so
 * the callback receives the chosen URIs. At most one chooser is pending at a time.
 */
package com.netease.g90na;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A web view over the game, as tall as the game's root view (the whole screen when that is not
 * known yet). Pages open in it; a page's file chooser comes back through onActivityResult.
 */
public class NeoXWebView {
    /**
     * This request code marks the picker's result in onActivityResult.
     */
    private static final int REQUEST_FILE_CHOOSER = 0x4e58;

    private Activity m_activity;
    private WebView m_web_view;
    private ValueCallback<Uri[]> m_file_callback;

    public NeoXWebView(Activity activity, int rootHeight) {
        m_activity = activity;
        m_web_view = new WebView(activity);
        m_web_view.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps page navigation inside this view.
        m_web_view.setWebViewClient(new WebViewClient());
        m_web_view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A still-pending earlier chooser gets null first, so each callback receives
                // exactly one value.
                if (m_file_callback != null)
                    m_file_callback.onReceiveValue(null);
                m_file_callback = callback;
                try {
                    m_activity.startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER);
                } catch (ActivityNotFoundException e) {
                    m_file_callback = null;
                    // Returning false with the callback cleared tells WebView that no chooser was
                    // shown.
                    return false;
                }
                return true;
            }
        });
        m_web_view.setVisibility(View.GONE);
        // For example, a rootHeight of 0 or below counts as unknown and gives MATCH_PARENT.
        int height = rootHeight > 0 ? rootHeight : FrameLayout.LayoutParams.MATCH_PARENT;
        activity.addContentView(m_web_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
    }

    public void show() {
        m_web_view.setVisibility(View.VISIBLE);
        m_web_view.requestFocus();
    }

    public void hide() {
        m_web_view.setVisibility(View.GONE);
    }

    public void loadUrl(String url) {
        m_web_view.loadUrl(url);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or after the callback has been answered, are ignored.
        if (requestCode != REQUEST_FILE_CHOOSER || m_file_callback == null)
            return;
        // parseResult gives null when the picker was cancelled. Clearing the callback afterwards
        // stops it from being answered twice.
        m_file_callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        m_file_callback = null;
    }
}
