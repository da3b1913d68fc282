// Stand-in for Login with Amazon's request context (holds the authorize listener).
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public class RequestContext {
    private AuthorizeListener listener;

    public static RequestContext create(Context context) {
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public AuthorizeListener getListener() {
        return listener;
    }

    /**
     * Empty here, though Login with Amazon delivers pending authorize results on resume.
     */
    public void onResume() {
    }
}
