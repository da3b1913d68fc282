package com.netease.ntunisdk.base.protocol;

/**
 * Runs on the UI thread: shows the dialog, confirm-only when the show was forced, else with accept
 * and reject.
 */
final class ShowProtocolViewTask implements Runnable {

    final ShowProtocolTask task;

    ShowProtocolViewTask(final ShowProtocolTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // Must run on the UI thread because it touches the view.
        task.manager.protocolView.show(task.forceShow);
    }

}
