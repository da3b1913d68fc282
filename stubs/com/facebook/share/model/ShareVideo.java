// Stand-in for the Facebook SDK's ShareVideo (a local video).
package com.facebook.share.model;

import android.net.Uri;

public final class ShareVideo {
    /**
     * The local url is ignored here; the SDK's builder keeps it.
     */
    public static final class Builder {
        public Builder setLocalUrl(Uri localUrl) {
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo();
        }
    }
}
