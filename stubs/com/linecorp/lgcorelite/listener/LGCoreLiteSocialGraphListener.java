// Stand-in for LINE Game's social-graph listener.
package com.linecorp.lgcorelite.listener;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.Users;

public interface LGCoreLiteSocialGraphListener {
    void onGetMyProfileAsyncComplete(int status, String statusMessage, Profile profile);

    void onGetMyFriendsAsyncComplete(int status, String statusMessage, Users users);

    void onGetMyGameFriendsAsyncComplete(int status, String statusMessage, Users users);

    void onGetMyNonGameFriendsAsyncComplete(int status, String statusMessage, Users users);

    void onGetProfilesAsyncComplete(int status, String statusMessage, Users users);

    void onIsAuthValidAsyncComplete(int status, String statusMessage, boolean isValid);

    void onSendMessageAsyncComplete(int status, String statusMessage);
}
