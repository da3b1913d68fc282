/*
 * Runs the background half of showProtocol: it refreshes the protocol over the network, decides on
 * the worker thread whether the uid must see it, and posts the outcome to the UI thread. A skip is
 * posted in three cases: forceShow is false and the uid already confirmed the current id and
 * version, the protocol text is empty, or parsing throws. Otherwise the parsed HTML and its link
 * spans go into the dialog before a view task is posted.
 */
package com.netease.ntunisdk.base.protocol;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.netease.ntunisdk.base.UniSdkUtils;

final class ShowProtocolTask implements Runnable {

    final ProtocolManager manager;

    final boolean forceShow;
    final String uid;

    ShowProtocolTask(final ProtocolManager manager, final boolean forceShow, final String uid) {
        this.manager = manager;
        this.forceShow = forceShow;
        this.uid = uid;
    }

    @Override
    public final void run() {
        // This call must come first, because needConfirmByUid and getProtocolText both key on the
        // protocol id that it resets and then sets.
        manager.provider.updateProtocol();

        boolean needConfirm = forceShow;
        if (!forceShow) {
            needConfirm = manager.provider.needConfirmByUid(uid);
        }
        if (!needConfirm) {
            UniSdkUtils.i(ProtocolManager.TAG, "no need showCompactView ");
            manager.activity.runOnUiThread(new SkipProtocolTask(manager));
            return;
        }

        try {
            final String rawText = manager.provider.getProtocolText();
            if (TextUtils.isEmpty(rawText)) {
                UniSdkUtils.i(ProtocolManager.TAG, "empty  ProtocolText");
                manager.activity.runOnUiThread(new SkipProtocolTask(manager));
                return;
            }

            final Spanned text = Html.fromHtml(rawText.trim());
            final URLSpan[] urls = text.getSpans(0, text.length(), URLSpan.class);

            manager.protocolView.setContent(text);
            manager.protocolView.setUrlSpans(urls);
        } catch (final Exception e) {
            UniSdkUtils.e(ProtocolManager.TAG, "text fromHtml Exception : " + e.getMessage());
            manager.activity.runOnUiThread(new SkipProtocolTask(manager));
            return;
        }

        manager.activity.runOnUiThread(new ShowProtocolViewTask(this));
    }

}
