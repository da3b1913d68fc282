// Stand-in for the Facebook SDK's ShareVideoContent (a video to share).
package com.facebook.share.model;

public final class ShareVideoContent extends ShareContent {
    public static final class Builder {
        /**
         * Ignores the video, unlike the Facebook SDK, whose built content keeps it.
         */
        public Builder setVideo(ShareVideo video) {
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent();
        }
    }
}
