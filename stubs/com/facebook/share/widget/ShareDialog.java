// Stand-in for the Facebook SDK's ShareDialog (share to the user's feed); refuses a photo without a bitmap or image.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.UUID;

public final class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public ShareDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected String validate(ShareContent content) {
        // Only photo content is checked here, for a bitmap or image URL; the Facebook SDK
        // validates other content types too.
        if (content instanceof SharePhotoContent) {
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                if (photo.getBitmap() == null && photo.getImageUrl() == null) {
                    return "SharePhoto does not have a Bitmap or ImageUrl specified";
                }
            }
        }
        return null;
    }

    @Override
    protected Sharer.Result resultOf(ShareContent content) {
        return new Sharer.Result(UUID.randomUUID().toString());
    }
}
