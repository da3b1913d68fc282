/*
 * Callbacks for friend, invite and inviter results. SdkBase forwards the friend list, in-game
 * friend list, available invitees and own account to it when one is set.
 */
package com.netease.ntunisdk.base;

import java.util.List;

public interface QueryFriendListener {
    void onApplyFriendFinished(boolean success);

    void onInviteFriendListFinished(List<String> successUsers);

    void onInviterListFinished(List<AccountInfo> inviters);

    void onIsDarenUpdated(boolean success);

    void onQueryAvailablesInviteesFinished(List<AccountInfo> friends);

    void onQueryFriendListFinished(List<AccountInfo> friends);

    void onQueryFriendListInGameFinished(List<AccountInfo> friends);

    void onQueryMyAccountFinished(AccountInfo me);
}
