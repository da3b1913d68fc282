// Stand-in for the Facebook SDK's GameRequestContent (a game request to friends).
package com.facebook.share.model;

public final class GameRequestContent {
    /**
     * Setters ignore their values here; the SDK's builder keeps them.
     */
    public static final class Builder {
        public Builder setTitle(String title) {
            return this;
        }

        public Builder setMessage(String message) {
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent();
        }
    }
}
