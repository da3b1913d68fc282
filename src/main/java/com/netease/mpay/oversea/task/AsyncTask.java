package com.netease.mpay.oversea.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on the SDK's own thread pool and hands the result to onPostExecute on the main
 * looper. The pool is not serial: some tasks block their thread while waiting for the user.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    /**
     * A cached pool adds a thread whenever all are busy, so a task that waits for the user blocks
     * no other task.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    /**
     * Call on the main thread: onPreExecute runs at once, before the background work starts.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        // Runs on the calling thread, so setup done here is finished before doInBackground can see
        // it.
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                // The result always goes to the main looper, even when execute was called from
                // another thread.
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
