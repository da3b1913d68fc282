package com.netease.ntunisdk.base.protocol;

import com.netease.ntunisdk.base.SdkMgr;

/**
 * Runs on the UI thread when no dialog is needed: tells the game to continue (0).
 */
final class SkipProtocolTask implements Runnable {

    final ProtocolManager manager;

    SkipProtocolTask(final ProtocolManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // 0 tells the game to continue. getInst() is only set by SdkMgr.init, so init must have
        // run first.
        SdkMgr.getInst().protocolFinish(0);
    }

}
