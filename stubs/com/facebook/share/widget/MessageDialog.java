// Stand-in for the Facebook SDK's MessageDialog (share in a Messenger message).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class MessageDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public MessageDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected Sharer.Result resultOf(ShareContent content) {
        return new Sharer.Result(null);
    }
}
