/*
 * Shows the channels an account can be bound to or unbound from, and runs those actions. onCreate
 * reads the account record from the launching intent, and loadBoundAccounts fetches the bound
 * list, caches it per account id and hands it to showChannels, which fills the grid. Tapping an
 * entry either asks to unbind through confirmUnbind, which calls AccountBindTask and patches the
 * cache and adapter in place, or starts a channel login through bindChannel. That login's result
 * returns in onActivityResult and triggers a fresh load. The bound field records whether anything
 * changed and is passed out in every CloseViewResult built from it, while failures go through
 * handleError.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.support.PlatformIcon;
import com.netease.mpay.oversea.task.AccountBindTask;
import com.netease.mpay.oversea.task.DataTask;
import com.netease.mpay.oversea.task.ErrorUtils;
import com.netease.mpay.oversea.task.PlatformListTask;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.response.AccountInfoResponse;
import com.netease.mpay.oversea.task.modules.response.BoundAccountsResponse;
import com.netease.mpay.oversea.task.modules.response.LoginButtonsResponse;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.AlertPresenter;
import com.netease.mpay.oversea.widget.TitleBarView;
import com.netease.mpay.oversea.widget.ViewUtils;

import java.util.ArrayList;

public class SelectBindHandler extends ActivityHandler {

    /**
     * Scene passed to the STEAM login request and to the LogoutResult built in handleError.
     */
    private static final BaseApiRequest.Scene bindType = BaseApiRequest.Scene.BIND_USER;
    /**
     * Fixed display order of the grid; showChannels keeps only the types that config accepts and
     * PlatformIcon knows, and bindChannel has a case for each of them.
     */
    private static final LoginType[] bindChannels = new LoginType[]{LoginType.GOOGLE, LoginType.FACEBOOK,
            LoginType.TWITTER, LoginType.LINE, LoginType.LINE_GAME, LoginType.STEAM, LoginType.AMAZON, LoginType.DMM};
    /**
     * Set once in onCreate from the intent. Its session id, account id and token feed every
     * request here, and its callback receives every dispatched result except the early close in
     * onCreate.
     */
    private HandlerArgs.AccountRecord bindParams;
    /**
     * Login button config read in onCreate; showChannels and the entry click listener consult its
     * isAccountBound and isBindable.
     */
    private LoginButtonsResponse config;
    /**
     * Kept so that confirmUnbind's success path can edit entries and refresh the grid; it stays
     * null until the first successful load.
     */
    private BindChannelAdapter channelAdapter;

    /**
     * Becomes true after an unbind succeeds or a channel login returns LOGIN_SUCCESS, and is never
     * reset; every CloseViewResult built with it reports that value.
     */
    private boolean bound = false;

    public SelectBindHandler(Activity activity) {
        super(activity);
    }

    /**
     * The record is sent as the "data" extra. onCreate reads the same key back and closes the
     * screen if it is missing or has no id or token.
     */
    public static void launch(Activity activity, HandlerArgs.AccountRecord bindParams) {
        Intent intent = new Intent();
        intent.putExtra("data", bindParams);

        MpayActivity.launchSelectBind(activity, intent);
    }

    /**
     * Status codes that ErrorUtils treats as success or conflict end the flow at once with a
     * LogoutResult for the bind scene. Any other code shows an alert for the error and, once that
     * alert's callback runs, closes the view with the current bound flag.
     */
    private void handleError(int statusCode, ApiError error) {
        if (ErrorUtils.isSuccessCode(statusCode) || ErrorUtils.isConflictCode(statusCode)) {
            resultDispatcher.dispatchResult(new LoginResultHandler.LogoutResult(bindType, error), bindParams.getCallback());
        } else {
            AlertPresenter.AlertBuilder.forApiError(activity, error,
                    new AlertPresenter.Callback() {
                        @Override
                        public void onResult() {
                            resultDispatcher.dispatchResult(new LoginResultHandler.CloseViewResult(bound), bindParams.getCallback());
                        }
                    }).show();
        }
    }

    /**
     * Each request carries the session, account id and token of the account being bound, and the
     * channel screen's result arrives in onActivityResult. Types outside the switch do nothing.
     */
    private void bindChannel(LoginType channelType) {
        HandlerArgs.BindRequest request = new HandlerArgs.BindRequest(bindParams.sessionId, bindParams.accountId, bindParams.token, null);
        switch (channelType) {
            case GOOGLE:
                GoogleLoginHandler.launch(activity, request);
                break;
            case FACEBOOK:
                FacebookLoginHandler.launch(activity, request);
                break;
            case TWITTER:
                TwitterLoginHandler.launch(activity, request);
                break;
            case LINE:
                LineLoginHandler.launchLineLogin(activity, request);
                break;
            case LINE_GAME:
                LineGameHandler.launch(activity, request);
                break;
            case STEAM:
                // The steam id comes from the global login config rather than from bindParams, and
                // the callback is taken from the bind request built above.
                HandlerArgs.AccountRequest steamRequest = new HandlerArgs.AccountRequest(bindParams.sessionId, bindType, MpayLoginManager.getInstance().getLoginResponse().getSteamId(), null, request.getCallback());
                SteamLoginHandler.launchSteamLogin(activity, steamRequest);
                break;
            case DMM:
                DmmLoginHandler.launch(activity, request);
                break;
            case AMAZON:
                AmazonLoginHandler.launch(activity, request);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the loading view, shows the grid and builds one entry per listed channel. The local
     * bound in the loop is per channel and separate from the field of the same name. The third
     * ChannelInfo argument is !bound || isBindable, so it is true for every unbound channel and,
     * for a bound one, only when config.isBindable is true.
     */
    private void showChannels(BoundAccountsResponse boundAccounts) {
        activity.findViewById(R.id.netease_mpay_oversea__loading).setVisibility(View.GONE);
        GridView channelList = (GridView) activity.findViewById(R.id.netease_mpay_oversea__bind_channel_list);
        channelList.setVisibility(View.VISIBLE);

        ArrayList<BindChannelAdapter.BindEntry> entries = new ArrayList<>();
        for (LoginType channelType : bindChannels) {
            if (config.isAccountBound(channelType)) {
                PlatformIcon platformIcon = PlatformIcon.forPlatform(channelType);
                if (null != platformIcon) {
                    boolean bound = boundAccounts.hasBoundAccount(channelType);
                    String username = boundAccounts.getBoundAccountName(channelType);
                    entries.add(new BindChannelAdapter.BindEntry(new BindChannelAdapter.ChannelInfo(activity.getString(platformIcon.nameRes), platformIcon.iconRes, !bound || config.isBindable, bound, username),
                            new BindChannelAdapter.ChannelBinding(channelType, bound)));
                }
            }
        }

        int numColumns;
        // Two columns only in landscape and with at least two entries: for example, 3 entries in
        // landscape give 2 columns, while 1 entry, or any count in portrait, gives 1.
        if (entries.size() > 1 && activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape)) {
            numColumns = 2;
        } else {
            numColumns = 1;
        }

        channelList.setNumColumns(numColumns);
        channelAdapter = new BindChannelAdapter(activity, numColumns, entries, new BindChannelAdapter.OnEntryClickListener() {
            @Override
            public void onEntryClick(BindChannelAdapter.ChannelBinding entry) {
                // Clicks without a binding or a channel type are ignored.
                if (null == entry || null == entry.channelType)
                    return;
                // Unbinding is offered only when config.isBindable is true and the binding reports
                // enabled; every other click starts a bind for that channel.
                if (entry.enabled && config.isBindable) {
                    confirmUnbind(entry.channelType);
                } else {
                    bindChannel(entry.channelType);
                }
            }
        });

        channelList.setAdapter(channelAdapter);
    }

    /**
     * Asks for confirmation first, and the cancel listener does nothing. Confirming runs
     * AccountBindTask for the channel with the current session, account id and token.
     */
    private void confirmUnbind(final LoginType channelType) {
        AlertPresenter.AlertBuilder
                .cancelableDialog(activity,
                        activity.getString(R.string.netease_mpay_oversea__unbind_warning),
                        activity.getString(R.string.netease_mpay_oversea__confirm_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new AccountBindTask(activity, bindParams.sessionId, bindParams.accountId, bindParams.token, channelType,
                                        new DataTask.DataCallback<AccountInfoResponse>() {
                                            @Override
                                            public void onError(int statusCode, ApiError error) {
                                                handleError(statusCode, error);
                                            }

                                            @Override
                                            public void onSuccess(AccountInfoResponse result) {
                                                AlertPresenter.AlertBuilder.toast(activity, activity.getString(R.string.netease_mpay_oversea__unbind_success)).show();

                                                // After recording the change and the account's new
                                                // supported types, the channel is dropped from the
                                                // cached response for this account and the response
                                                // is stored again. That cache entry was written by
                                                // loadBoundAccounts, and the grid is patched below
                                                // instead of being reloaded.
                                                bound = true;
                                                bindParams.supportedTypes = result.getAccountTypes();
                                                BoundAccountsResponse response = MpayLoginManager.getInstance().getCachedResponse(bindParams.accountId);
                                                response.boundAccounts.remove(channelType);
                                                MpayLoginManager.getInstance().cacheResponse(bindParams.accountId, response);

                                                // Only the matching entry is replaced, now as
                                                // unbound and enabled with no username. The loop can
                                                // stop at the first match because bindChannels lists
                                                // each channel once.
                                                if (null != channelAdapter && null != channelAdapter.entries) {
                                                    for (BindChannelAdapter.BindEntry entry : channelAdapter.entries) {
                                                        if (null != entry && channelType == entry.binding.channelType) {
                                                            entry.binding = new BindChannelAdapter.ChannelBinding(entry.binding.channelType,
                                                                    false);
                                                            entry.info = new BindChannelAdapter.ChannelInfo(entry.info.name,
                                                                    entry.info.iconRes,
                                                                    true,
                                                                    false,
                                                                    null);
                                                            break;
                                                        }
                                                    }
                                                    channelAdapter.notifyDataSetChanged();
                                                }
                                            }

                                            @Override
                                            public void onResult(String accessToken, LoginResponse result) {
                                                // A returned access token and login response end the
                                                // screen as a switch-account success, with GUEST as
                                                // the login type.
                                                resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(BaseApiRequest.Scene.SWITCH_ACCOUNT, accessToken, result.userId, LoginType.GUEST, result.accountName, result.accountTypes),
                                                        bindParams.getCallback());
                                            }
                                        }).execute();
                            }
                        }, activity.getString(R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        },
                        null).show();
    }

    /**
     * Loads the bound accounts for the given account id and token. On success the response is
     * cached under that id before the grid is drawn, so confirmUnbind can find it later. Errors go
     * through handleError.
     */
    protected void loadBoundAccounts(final String accountId, final String token) {
        // Session and login type always come from bindParams, while id and token are parameters so
        // that onActivityResult can reload with the credentials of a new login.
        PlatformListTask task = new PlatformListTask(activity, bindParams.sessionId, accountId, token, bindParams.accountLoginType, true, new DataTask.DataCallback<BoundAccountsResponse>() {
            @Override
            public void onError(int statusCode, ApiError error) {
                handleError(statusCode, error);
            }

            @Override
            public void onSuccess(BoundAccountsResponse result) {
                MpayLoginManager.getInstance().cacheResponse(accountId, result);
                showChannels(result);
            }

            @Override
            public void onResult(String accessToken, LoginResponse result) {
                // Same switch-account success result as the one in confirmUnbind.
                resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(BaseApiRequest.Scene.SWITCH_ACCOUNT, accessToken, result.userId, LoginType.GUEST, result.accountName, result.accountTypes),
                        bindParams.getCallback());
            }
        });
        task.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // results returned by the channel login screens
        if (10 == requestCode ||
                11 == requestCode ||
                    13 == requestCode ||
                        21 == requestCode ||
                            22 == requestCode ||
                                18 == requestCode ||
                                    14 == requestCode ||
                                        19 == requestCode) {
            // The result is read from the returned intent through resultDispatcher. A CANCEL shows
            // its reason as an API error alert and keeps this screen open.
            LoginResultHandler.Result result = resultDispatcher.getResult(data);
            if (result != null && LoginResultHandler.ResultType.CANCEL == result.type) {
                AlertPresenter.AlertBuilder.forApiError(activity, new ApiError(((LoginResultHandler.CancelResult)result).error.reason), null).show();
            } else if (result != null && LoginResultHandler.ResultType.LOGIN_SUCCESS == result.type) {
                // After a channel login succeeds, the newly stored login info is read for this
                // session and the bound list is fetched again. Its uid and access token are passed
                // as the account id and token.
                bound = true;
                ProviderRegistry registry = new ProviderRegistry(activity, bindParams.sessionId);
                LoginInfo loginInfo = registry.getLoginProvider().getLoginInfo();
                loadBoundAccounts(loginInfo.uid, loginInfo.accessToken);
            } else {
                // Any other result type, or no result, is forwarded with this screen's callback.
                resultDispatcher.handleIntentResult(data, bindParams.getCallback());
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back always closes with the bound flag and reports the event as handled.
        resultDispatcher.dispatchResult(new LoginResultHandler.CloseViewResult(bound), bindParams.getCallback());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.activity.getIntent();

        try {
            // A failed read or cast is only logged, which leaves bindParams null so that the check
            // below closes the screen.
            bindParams = (HandlerArgs.AccountRecord) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }

        if (null == bindParams || TextUtils.isEmpty(bindParams.accountId) || TextUtils.isEmpty(bindParams.token)) {
            // No callback is available yet, so null is passed.
            resultDispatcher.dispatchResult(new LoginResultHandler.CloseViewResult(), null);
            return;
        }

        this.activity.setContentView(R.layout.netease_mpay_oversea__select_bind_channel);
        TextView tipView = (TextView) activity.findViewById(R.id.netease_mpay_oversea__bind_tips);

        config = MpayLoginManager.getInstance().getLoginResponse();
        // The tip line shows the account name only when one is set; otherwise it is removed from
        // the layout.
        if (config.accountInfo != null && !TextUtils.isEmpty(config.accountInfo.name)) {
            tipView.setText(config.accountInfo.name);
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.GONE);
        }

        TitleBarView titleBarView = activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        // The title bar's back action sends the same close result as onBackPressed.
        titleBarView.setBackAction(new ViewUtils.ThrottledClickListener() {
            @Override
            protected void onSafeClick(View v) {
                resultDispatcher.dispatchResult(new LoginResultHandler.CloseViewResult(bound), bindParams.getCallback());
            }
        }, activity.getString(R.string.netease_mpay_oversea__bind_account));

        TextView version = (TextView) activity.findViewById(R.id.netease_mpay_oversea__version);
        version.setText("a1.19.4");

        // Loading starts last, after the layout and config exist, because showChannels needs both.
        loadBoundAccounts(bindParams.accountId, bindParams.token);
    }
}
