/*
 * Base for server calls that compute a result in runInBackground and hand it to a
 * ServerApiCallback. The StInfo that runInBackground returns carries either success with data or
 * an error code with error data, and onPostPerform turns it into onSuccess or onFailure. execute()
 * picks the route. In quiet mode a plain Thread does the work and posts delivery through
 * runOnUiThread; otherwise AsyncExecutor shows the optional progress, runs the work and dismisses
 * the progress before delivery. setProgress and setQuiet only take effect if called before
 * execute().
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.DataStructure.StInfo;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.widget.Progress;

public abstract class BaseApiTask<I> {
    protected Activity mActivity;
    protected String mGameId;
    protected Progress mProgress;
    protected boolean mInQuietMode;
    protected ServerApiCallback mCallback;

    protected BaseApiTask(Activity activity, String gameId, ServerApiCallback<I> callback) {
        mActivity = activity;
        mGameId = gameId;
        mCallback = callback;
        mProgress = null;
        mInQuietMode = false;
        // initErrorReason runs inside this constructor, before any subclass constructor body or
        // field initializer, so subclass fields still hold default values when it runs.
        initErrorReason();
    }

    protected abstract String getFetchUrlErrorReason(int errorCode);

    protected abstract Integer getFetchUrlErrorReasonId(int errorCode);

    /**
     * When the error has a null or empty reason, the subclass lookups set reason and resId on the
     * given error from its code. A new ApiError with the same code, resId and reason is then
     * returned, keeping the network-error flag. An error that already has a reason is returned as
     * it is.
     */
    protected ApiError addLocalErrorMessage(ApiError error) {
        if (TextUtils.isEmpty(error.reason)) {
            error.reason = getFetchUrlErrorReason(error.getCode());
            error.resId = getFetchUrlErrorReasonId(error.getCode());

            ApiError newError = new ApiError(error.getCode(),
                    error.resId, error.reason);
            if (error.isNetError()) {
                newError.setAsNetError();
            }
            return newError;

        }

        return error;
    }

    protected void onPrePerform() {
    }

    protected BaseApiTask setProgress(Progress p) {
        mProgress = p;
        return this;
    }

    protected void setQuiet() {
        mInQuietMode = true;
    }

    protected abstract void initErrorReason();

    protected abstract I performInBackground() throws ApiCallException;

    protected abstract StInfo<I> runInBackground();

    protected void onPostPerform(StInfo<I> result, ServerApiCallback<I> callback) {
        if (callback != null) {
            if (result.success) {
                callback.onSuccess(result.data);
            } else {
                callback.onFailure(result.errCode, result.errData);
            }
        }
    }

    public void execute() {
        if (mInQuietMode) {
            new Thread(new BackgroundRunnable()).start();
        } else {
            new AsyncExecutor().execute();
        }
    }

    private class AsyncExecutor extends AsyncTask<Void, Void, StInfo<I>> {

        @Override
        protected StInfo<I> doInBackground(Void... v) {
            return runInBackground();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mProgress != null && !mActivity.isFinishing()) {
                mProgress.showProgress();
            }

            onPrePerform();
        }

        @Override
        protected void onPostExecute(final StInfo<I> result) {
            super.onPostExecute(result);

            // Once the activity is null or finishing, delivery is dropped and the progress is left
            // untouched.
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }

            if (mProgress != null && mProgress.isProgressShowing()) {
                mProgress.dismissProgress();
                mProgress = null;
            }

            onPostPerform(result, mCallback);
        }
    }

    private class BackgroundRunnable implements Runnable {

        @Override
        public void run() {
            // The quiet route shows no progress and never calls onPrePerform; delivery needs only
            // a non-null activity.
            final StInfo<I> result = runInBackground();
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostPerform(result, mCallback);
                    }
                });
            }
        }
    }
}
