// Stand-in for the Facebook SDK's GameRequestDialog (a game request sent to friends).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.UUID;

public final class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    public GameRequestDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected Result resultOf(GameRequestContent content) {
        // Gives a random request id and ignores the content; the Facebook SDK takes the id from
        // the dialog's response.
        return new Result(UUID.randomUUID().toString());
    }

    public static final class Result {
        private final String requestId;

        Result(String requestId) {
            this.requestId = requestId;
        }

        @Override
        public String toString() {
            return "{GameRequestDialog.Result requestId=" + requestId + "}";
        }
    }
}
