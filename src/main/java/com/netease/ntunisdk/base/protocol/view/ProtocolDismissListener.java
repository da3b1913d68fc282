package com.netease.ntunisdk.base.protocol.view;

import android.content.DialogInterface;

import com.netease.ntunisdk.base.SdkMgr;

/**
 * Marks the protocol as closed. It sends no result, since reload also dismisses the dialog.
 */
final class ProtocolDismissListener implements DialogInterface.OnDismissListener {

    final ProtocolDialog dialog;

    ProtocolDismissListener(ProtocolDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface){
        // This runs on every dismiss, reload's included, so it only clears the flag.
        SdkMgr.getInst().setPropInt("USER_COMPACT_OPEN",0);
    }
}
