/*
 * Lets the user pick a channel to log in with or switch to. onCreate reads the parameters from the
 * intent and calls showLoginChannels, which lays out the screen and fills a grid through
 * ChannelListAdapter with items from buildChannelList. Tapping an item launches that channel's
 * login screen with the switch-account scene, and its result comes back in onActivityResult and is
 * passed to the caller's callback. When the stored login is guest or unknown, a confirmation
 * dialog is shown over the list, and its second listener closes the view.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.request.MigrateCodeLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginButtonsResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.ConfirmInputDialog;
import com.netease.mpay.oversea.widget.TitleBarView;
import com.netease.mpay.oversea.widget.ViewUtils;

import java.util.ArrayList;

/**
 * 用户手动选择渠道登陆或切换帐号的界面.
 */

public class SelectLoginHandler extends ActivityHandler {

    /**
     * Scene given to every channel login launched from this screen.
     */
    private static final BaseApiRequest.Scene switchType = BaseApiRequest.Scene.SWITCH_ACCOUNT;

    /**
     * Read in onCreate. Its session id scopes storage and requests, its silent flag picks the
     * title, and its callback gets every result after onCreate's early exit.
     */
    private HandlerArgs.SilentLoginParams params;

    public SelectLoginHandler(Activity activity) {
        super(activity);
    }

    public static void launch(Activity activity, HandlerArgs.SilentLoginParams params) {
        Intent intent = new Intent();
        intent.putExtra("data", params);
        MpayActivity.launchSelectSwitch(activity, intent);
    }

    /**
     * Adds channels in a fixed order, each only when the login config's isAccountBound accepts it.
     * STEAM also needs a non-empty steam id and INHERIT a non-empty migrate URL. These two become
     * SteamChannel and InheritChannel so that the click handler can read their extra value.
     */
    private ArrayList<ChannelItem> buildChannelList() {
        ArrayList<ChannelItem> channel = new ArrayList<>();
        if ((MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.GOOGLE))) {
            channel.add(new ChannelItem(LoginType.GOOGLE));
        }

        if ((MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.FACEBOOK))) {
            channel.add(new ChannelItem(LoginType.FACEBOOK));
        }

        if ((MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.TWITTER))) {
            channel.add(new ChannelItem(LoginType.TWITTER));
        }

        if ((MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.LINE))) {
            channel.add(new ChannelItem(LoginType.LINE));
        }

        if (MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.LINE_GAME)) {
            channel.add(new ChannelItem(LoginType.LINE_GAME));
        }

        ProviderRegistry registry = new ProviderRegistry(activity, params.sessionId);
        // The device record's key goes into the migrate URL below.
        ExtendedRecord deviceRecord = registry.getDeviceProvider().getRecord();
        String steamUid = MpayLoginManager.getInstance().getLoginResponse().getSteamId();
        if ((MpayLoginManager.getInstance().getLoginResponse()
                .isAccountBound(LoginType.STEAM)) && !TextUtils.isEmpty(steamUid)) {
            channel.add(new SteamChannel(LoginType.STEAM, steamUid));
        }

        if ((MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.AMAZON))) {
            channel.add(new ChannelItem(LoginType.AMAZON));
        }

        if (MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.DMM)) {
            channel.add(new ChannelItem(LoginType.DMM));
        }

        // The URL is built even when INHERIT is not enabled. It is then stored in InheritChannel's
        // migrateUrl field and passed on as that.
        String migrateUrl = MigrateCodeLoginRequest.buildUrl(activity,
                params.sessionId,
                deviceRecord.key,
                MpayLoginManager.getInstance().getLoginResponse().getInheritId());
        if ((MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.INHERIT)) &&
                !TextUtils.isEmpty(migrateUrl)) {
            channel.add(new InheritChannel(LoginType.INHERIT, migrateUrl));
        }
        return channel;
    }

    protected void showLoginChannels() {
        this.activity.setContentView(R.layout.netease_mpay_oversea__select_login_channel);
        TextView tipView = (TextView) activity.findViewById(R.id.netease_mpay_oversea__select_login_channels_tips);

        LoginButtonsResponse config = MpayLoginManager.getInstance().getLoginResponse();
        // The tip shows the label when one is set; otherwise it is made invisible and so still
        // takes its space in the layout.
        if (config.accountInfo != null && ! TextUtils.isEmpty(config.accountInfo.label)) {
            tipView.setText(config.accountInfo.label);
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.INVISIBLE);
        }

        TitleBarView titleBarView = activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        titleBarView.setBackAction(new ViewUtils.ThrottledClickListener() {
            @Override
            protected void onSafeClick(View v) {
                resultDispatcher.dispatchResult(new LoginResultHandler.CloseViewResult(), params.getCallback());
            }
        }, params.silent ? activity.getString(R.string.netease_mpay_oversea__switch_account) : activity.getString(R.string.netease_mpay_oversea__select_account));

        TextView version = (TextView) activity.findViewById(R.id.netease_mpay_oversea__version);
        version.setText("a1.19.4");

        GridView channelsList = (GridView) activity.findViewById(R.id.netease_mpay_oversea__login_channel_list);

        ArrayList<ChannelItem> channels = buildChannelList();
        boolean isPortrait = activity.getResources().getInteger(R.integer.netease_mpay_oversea__screen_orientation) == Configuration.ORIENTATION_PORTRAIT;
        // Two columns only in landscape with more than three channels: 4 channels in landscape
        // give 2, 3 give 1, and portrait always gives 1.
        int numColumns = !isPortrait && channels.size() > 3 ? 2 : 1;
        channelsList.setNumColumns(numColumns);

        // In landscape with up to six channels, the tip's bottom margin is set by list size: 5
        // channels use margin_40 and 2 use margin_55. With 7 or more, the layout's own margin
        // stays.
        if (!isPortrait && channels.size() < 7 ) {
            int bottomMargin = activity.getResources().getDimensionPixelOffset(channels.size() > 2 ? R.dimen.netease_mpay_oversea__margin_40 : R.dimen.netease_mpay_oversea__margin_55);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tipView.getLayoutParams();
            layoutParams.bottomMargin = bottomMargin;
            tipView.setLayoutParams(layoutParams);
        }

        // An empty list leaves nothing to choose, so the screen closes at once.
        if (channels != null && channels.size() >= 1) {
            channelsList.setAdapter(new ChannelListAdapter(activity, channels));
        } else {
            resultDispatcher.dispatchResult(new LoginResultHandler.CloseViewResult(),
                    params.getCallback());
        }
    }

    /**
     * Plain item that carries only the channel type; the click handler picks the launch call from
     * it.
     */
    private class ChannelItem {
        LoginType channel;
        ChannelItem(LoginType channel) {
            this.channel = channel;
        }
    }

    private class SteamChannel extends ChannelItem {
        String steamId;
        SteamChannel(LoginType channel, String steamId) {
            super(channel);
            this.steamId = steamId;
        }
    }

    private class InheritChannel extends ChannelItem {
        String migrateUrl;
        InheritChannel(LoginType channel, String migrateUrl) {
            super(channel);
            this.migrateUrl = migrateUrl;
        }
    }

    /**
     * Item views are reused through convertView, and style and click listener are set again on
     * each bind, so a recycled view never keeps the previous item's channel.
     */
    private class ChannelListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<ChannelItem> channels;

        ChannelListAdapter(Context context, ArrayList<ChannelItem> channels) {
            this.context = context;
            this.channels = channels;
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public Object getItem(int position) {
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ChannelItem item = channels.get(position);
            View contentView = convertView;
            if (contentView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context
                                .getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);

                contentView = inflater.inflate(
                        R.layout.netease_mpay_oversea__login_channel_item,
                        parent, false);
            }

            ImageView imgView = contentView
                    .findViewById(R.id.netease_mpay_oversea__switch_channel_background);
            TextView text = contentView.findViewById(R.id.netease_mpay_oversea__switch_channel_text);
            // The button image and label come from the login config for this channel and session.
            MpayLoginManager.getInstance().getLoginResponse().applyButtonStyle(activity, params.sessionId, imgView, text, item.channel);

            final LoginType type = item.channel;

            contentView.setOnClickListener(new ViewUtils.ThrottledClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    switch (type) {
                        case GOOGLE:
                            GoogleLoginHandler.launch(activity, new HandlerArgs.CallbackRequest(params.sessionId, switchType, null));
                            break;
                        case FACEBOOK:
                            FacebookLoginHandler.launch(activity, new HandlerArgs.CallbackRequest(params.sessionId, switchType, null));
                            break;
                        case TWITTER:
                            TwitterLoginHandler.launch(activity, new HandlerArgs.CallbackRequest(params.sessionId, switchType, null));
                            break;
                        case LINE:
                            LineLoginHandler.launchLineLogin(activity, new HandlerArgs.CallbackRequest(params.sessionId, switchType, null));
                            break;
                        case LINE_GAME:
                            LineGameHandler.launch(activity, new HandlerArgs.CallbackRequest(params.sessionId, switchType, null));
                            break;
                        case DMM:
                            DmmLoginHandler.launch(activity, new HandlerArgs.CallbackRequest(params.sessionId, switchType, null));
                            break;
                        case INHERIT:
                            // The cast holds because buildChannelList creates INHERIT items only
                            // as InheritChannel, just as STEAM items are only created as
                            // SteamChannel.
                            InheritLoginHandler.launch(activity, new HandlerArgs.InheritLoginParams(params.sessionId, ((InheritChannel)item).migrateUrl, false, null));
                            break;
                        case STEAM:
                            // Unlike the other cases, the STEAM request carries the steam id that
                            // was stored in the item when the list was built.
                            HandlerArgs.AccountRequest steamRequest = new HandlerArgs.AccountRequest(params.sessionId, switchType, ((SteamChannel)item).steamId, null, null);
                            SteamLoginHandler.launchSteamLogin(activity, steamRequest);
                            break;
                        case AMAZON:
                            AmazonLoginHandler.launch(activity, new HandlerArgs.CallbackRequest(params.sessionId, switchType, null));
                            break;
                        default:
                            break;
                    }
                }
            });

            return contentView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // results returned by the channel login screens
        if (10 == requestCode ||
                11 == requestCode ||
                    13 == requestCode ||
                        16 == requestCode ||
                            21 == requestCode ||
                                22 == requestCode ||
                                    18 == requestCode ||
                                        14 == requestCode ||
                                           19 == requestCode) {

            // Results for the listed codes are handed straight to the caller's callback, and this
            // screen takes no action of its own.
            resultDispatcher.handleIntentResult(data, params.getCallback());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the view without a bound flag and reports the event as handled.
        resultDispatcher.dispatchResult(new LoginResultHandler.CloseViewResult(), params.getCallback());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.activity.getIntent();
        try {
            // A failed read is only logged; params then stays null and the check below closes the
            // screen with no callback.
            params = (HandlerArgs.SilentLoginParams) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }

        if (null == params) {
            resultDispatcher.dispatchResult(new LoginResultHandler.CloseViewResult(), null);
            return;
        }

        // The list is built before the check below, so any guest warning dialog appears over it.
        showLoginChannels();

        LoginInfo loginInfo = new ProviderRegistry(activity, params.sessionId).getLoginProvider().getLoginInfo();
        // The warning applies only when stored login info exists and its channel is GUEST or
        // UNKNOWN, and the prompt text depends on whether an access token is stored.
        if (null != loginInfo &&
                ((LoginType.GUEST == loginInfo.channel) ||
                LoginType.UNKNOWN == loginInfo.channel)) {
            //show 弹窗
            final String prompt = activity.getString(
                    TextUtils.isEmpty(loginInfo.accessToken) ? R.string.netease_mpay_oversea__switch_account_without_login_guest_warnning : R.string.netease_mpay_oversea__login_guest_switch_account_warnning
            );
            ConfirmInputDialog dialog = new ConfirmInputDialog(activity);
            // The first listener does nothing, while the second closes the view through the
            // caller's callback.
            dialog.showConfirmInputDialog(prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resultDispatcher.dispatchResult(new LoginResultHandler.CloseViewResult(), params.getCallback());
                    }
                });
        }
    }
}
