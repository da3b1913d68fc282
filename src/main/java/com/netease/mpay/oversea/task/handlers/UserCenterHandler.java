/*
 * Drives the user center screen: the current account's id, nickname and login-type icon, and a
 * grid of entries built from a server list. onCreate reads the AccountRecord that startUserCenter
 * put under the "data" extra and shows a loading view. It then starts two tasks: PlatformListTask,
 * through refreshCurrentUser, fills the account header, and RoleListTask, through showEntries,
 * builds the EntryItem grid. Both read the shared loginInfo, which reloadCurrentUser replaces from
 * storage, and the BoundAccountsResponse that MpayLoginManager caches by account id. Results,
 * closes and logouts go to resultDispatcher with the record's callback.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.preference.EntryBundle;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.core.util.image.ImageLoader;
import com.netease.mpay.oversea.support.PlatformIcon;
import com.netease.mpay.oversea.task.DataTask;
import com.netease.mpay.oversea.task.ErrorUtils;
import com.netease.mpay.oversea.task.PlatformListTask;
import com.netease.mpay.oversea.task.RoleListTask;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.response.BoundAccountsResponse;
import com.netease.mpay.oversea.task.modules.response.EntranceListResponse;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.ConfirmInputDialog;
import com.netease.mpay.oversea.widget.GridViewNoScroll;
import com.netease.mpay.oversea.widget.GuestDialogHelper;
import com.netease.mpay.oversea.widget.TitleBarView;
import com.netease.mpay.oversea.widget.ViewUtils;

import java.util.ArrayList;

public class UserCenterHandler extends ActivityHandler {

    private class EntryAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<EntryItem> items;

        EntryAdapter(Context context, ArrayList<EntryItem> items) {
            this.context = context;
            this.items = items;
        }

        /**
         * Binds one grid cell from its EntryItem. getView calls it for new or recycled cells, and
         * refreshEntry calls it to repaint a visible cell in place. The remote icon is requested
         * at the icon_22 size; if ImageLoader returns null, the item's local selector drawable is
         * shown instead.
         */
        private void bindView(View view, EntryItem entryItem) {
            TextView titleView = (TextView)view.findViewById(R.id.netease_mpay_oversea__user_center_entry_title);
            ImageView iconView = (ImageView)view.findViewById(R.id.netease_mpay_oversea__user_center_entry_icon);
            titleView.setText(entryItem.entry.text);

            Bitmap icon = ImageLoader.getBitmap(context, loginInfo.sessionId, entryItem.entry.icon,
                    context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_22),
                    context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_22));
            if (null == icon) {
                iconView.setImageResource(entryItem.iconRes);
            } else {
                iconView.setImageBitmap(icon);
            }

            view.findViewById(R.id.netease_mpay_oversea__user_center_red_point).setVisibility(entryItem.showRedPoint ? View.VISIBLE : View.GONE);
            titleView.setEnabled(entryItem.available);
            iconView.setEnabled(entryItem.available);
            // Disabling the cell makes an unavailable entry look inactive, while the same listener
            // stays attached.
            view.setEnabled(entryItem.available);
            view.setOnClickListener(entryItem.clickAction);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EntryItem entryItem = items.get(position);

            // Recycled cells skip inflation but are still fully rebound, because each field is set
            // again from the item.
            if (null == convertView) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.netease_mpay_oversea__user_center_entry, parent, false);
            }
            bindView(convertView, entryItem);
            return convertView;
        }
    }

    /**
     * Holds the display state and click action for one server entrance. The constructor picks the
     * behaviour from entry.key: switch, bind and new_game get built-in actions, and any other key
     * opens entry.url in a web page. bindView reads the fields each time a cell is drawn, so
     * changing showRedPoint or available needs a refreshEntry call to be seen.
     */
    private class EntryItem {
        EntranceListResponse.Entrance entry;
        int iconRes = R.drawable.netease_mpay_oversea__ic_default_selector;
        boolean actionable = false;
        boolean available = false;
        boolean showRedPoint = false;
        ViewUtils.ThrottledClickListener clickAction;

        /**
         * The text depends on whether the guest has a token: an empty token selects the
         * warning for switching without a login.
         */
        private void showGuestSwitchWarning(final Runnable action) {
            final int messageResId = TextUtils.isEmpty(loginInfo.token) ? R.string.netease_mpay_oversea__switch_account_without_login_guest_warnning
                    : R.string.netease_mpay_oversea__login_guest_switch_account_warnning;
            final String message = activity.getString(messageResId);

            new ConfirmInputDialog(activity).showConfirmInputDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            action.run();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }

        /**
         * Shown to non-guest accounts before a new guest is created. The bound account name comes
         * from the cached response and is null when nothing is cached yet; action runs only on the
         * positive button.
         */
        private void showBindConfirm(final Runnable action) {
            BoundAccountsResponse data = MpayLoginManager.getInstance().getCachedResponse(loginInfo.accountId);
            String boundName = null;
            if (null != data) {
                boundName = data.getBoundAccountName(loginInfo.accountLoginType);
            }
            new GuestDialogHelper(activity, loginInfo.sessionId, loginInfo.accountLoginType, boundName)
                    .showNewGuestDialog(activity.getString(R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            action.run();
                        }
                    }, activity.getString(R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, null, true);
        }

        EntryItem(boolean userInfoAvailable, final EntranceListResponse.Entrance entry) {
            this.entry = entry;
            // status 1 is always usable, and status 2 is usable only when both account id and
            // token exist. For example, status 2 with userInfoAvailable false gives a disabled
            // entry. status 0 never reaches here because showEntries skips it.
            this.available = entry.status == 1 || (userInfoAvailable && entry.status == 2);

            if (entry.key.equals(switchType)) {
                actionable = true;
                iconRes = R.drawable.netease_mpay_oversea__ic_switch_selector;
                this.clickAction = new ViewUtils.ThrottledClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        // Opens the login picker for the same session with the flag set to true
                        // and no extra callback.
                        SelectLoginHandler.launch(activity, new HandlerArgs.SilentLoginParams(loginInfo.sessionId, true, null));
                    }
                };
            } else if (entry.key.equals(bindType)) { // 绑定
                actionable = true;
                final AccountStore state = new AccountStore(activity, loginInfo.sessionId);
                // The red point applies only to a guest or unknown login with a non-empty account
                // id. It is shown while AccountStore has not recorded that account as bound and
                // the entry is available.
                if (loginInfo.accountLoginType != null &&
                        !TextUtils.isEmpty(loginInfo.accountId) &&
                        (loginInfo.accountLoginType == LoginType.GUEST || loginInfo.accountLoginType == LoginType.UNKNOWN)) {
                    showRedPoint = !state.getState().isBound(loginInfo.accountId) && available;
                }
                iconRes = R.drawable.netease_mpay_oversea__ic_bind_selector;
                this.clickAction = new ViewUtils.ThrottledClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        SelectBindHandler.launch(activity, new HandlerArgs.AccountRecord(loginInfo.sessionId, loginInfo.accountId, loginInfo.token,
                                loginInfo.accountLoginType, loginInfo.supportedTypes, null));

                        // Opening the bind screen counts as seen: the account is stored as bound,
                        // so the point stays off for this account on later visits, and the visible
                        // cell is repainted at once.
                        if (loginInfo.accountLoginType != null &&
                                !TextUtils.isEmpty(loginInfo.accountId) &&
                                (loginInfo.accountLoginType == LoginType.GUEST || loginInfo.accountLoginType == LoginType.UNKNOWN)) {
                            showRedPoint = false;
                            EntryBundle accountState = state.getState();
                            accountState.setBound(loginInfo.accountId, true);
                            state.saveState(accountState);
                            refreshEntry(EntryItem.this);
                        }
                    }
                };
            } else if (entry.key.equals(newGameType)) {
                actionable = true;
                iconRes = R.drawable.netease_mpay_oversea__ic_new_guest_selector;

                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Creates the new guest through a silent task in the SWITCH_ACCOUNT scene;
                        // the result comes back through that task, not through this handler.
                        TaskLauncher.runSilentTask(activity, new HandlerArgs.CallbackRequest(loginInfo.sessionId, BaseApiRequest.Scene.SWITCH_ACCOUNT, null));


                    }
                };

                this.clickAction = new ViewUtils.ThrottledClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        // With neither id nor token there is nothing to lose, so a new guest is
                        // created straight away; otherwise the user must confirm first.
                        if (TextUtils.isEmpty(loginInfo.accountId) && TextUtils.isEmpty(loginInfo.token)) { // 没有账号信息
                            runnable.run();
                        } else {
                            // A guest or unknown login gets the warning that switching may lose
                            // the guest account. Any other login type gets the bind confirmation
                            // with its bound account name.
                            if (LoginType.GUEST == loginInfo.accountLoginType ||
                                    loginInfo.accountLoginType == LoginType.UNKNOWN) {
                                showGuestSwitchWarning(runnable);
                            } else {
                                showBindConfirm(runnable);
                            }
                        }
                    }
                };
            } else {
                actionable = false;
                this.clickAction = new ViewUtils.ThrottledClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        // Any other key opens entry.url with the entry text as title in the
                        // DYNAMIC_WEB scene; showEntries only keeps such entries when the url
                        // contains an http or https scheme.
                        WebPageHandler.launch(activity, new HandlerArgs.AccountRequest(loginInfo.sessionId, BaseApiRequest.Scene.DYNAMIC_WEB, entry.url, entry.text, null));
                    }
                };
            }
        }
    }

    /**
     * Matched by equality against Entrance.key to choose an EntryItem's behaviour and to find the
     * bind entry in updateBindPoint.
     */
    private final String switchType = "switch";
    private final String bindType = "bind";
    private final String newGameType = "new_game";

    /**
     * Replaced by reloadCurrentUser after a fetch or a return from request 8. The click listeners
     * read this field when clicked, not when built, so they act on the newest record.
     */
    protected HandlerArgs.AccountRecord loginInfo;

    /**
     * These views are looked up on demand in refreshCurrentUser; hideUserViews and
     * setLoginTypeIcon rely on that lookup having run first.
     */
    private View currentUserView;

    private View guestWarningView;
    private TextView nicknameView;
    private TextView idView;
    private ImageView loginTypeIcon;
    private View nicknameProgressBar;

    private GridViewNoScroll entryGrid;
    private ArrayList<EntryItem> entries;
    private EntryAdapter entryAdapter;
    /**
     * Latches to true once a returned CloseViewResult asks to keep the view open. It is then
     * passed along with every close this screen reports.
     */
    private boolean closeFlag = false;

    public UserCenterHandler(Activity activity) {
        super(activity);
    }

    /**
     * Asks the server for the account's bound platforms. Success caches the response, reloads
     * loginInfo from storage and redraws the header with refresh false; the cache now exists, so
     * no second fetch starts. onResult reports a guest login in the SWITCH_ACCOUNT scene.
     */
    private void fetchUserInfo() {
        new PlatformListTask(activity, loginInfo.sessionId, loginInfo.accountId, loginInfo.token, loginInfo.accountLoginType,
                false, new DataTask.DataCallback<BoundAccountsResponse>() {
            @Override
            public void onError(int errorCode, ApiError error) {
                // An error is only visible when no earlier cached response exists; otherwise the
                // cached name and icon are shown.
                if (null == MpayLoginManager.getInstance().getCachedResponse(loginInfo.accountId)) {
                    hideUserViews();
                } else {
                    refreshCurrentUser(false);
                }
            }

            @Override
            public void onSuccess(BoundAccountsResponse data) {
                if (null == data) {
                    hideUserViews();
                } else {
                    MpayLoginManager.getInstance().cacheResponse(loginInfo.accountId, data);
                    reloadCurrentUser();
                    refreshCurrentUser(false);
                }
            }

            @Override
            public void onResult(String accessToken, LoginResponse response) {
                resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(BaseApiRequest.Scene.SWITCH_ACCOUNT, accessToken,
                        response.userId, LoginType.GUEST, response.accountName, response.accountTypes), loginInfo.getCallback());
            }
        }).execute();
    }

    /**
     * A null record or one without a callback opens nothing, because onCreate would have nowhere
     * to report the result. The record travels under the "data" key that onCreate reads.
     */
    public static void startUserCenter(Activity activity, HandlerArgs.AccountRecord loginInfo) {
        if (null == loginInfo || null == loginInfo.getCallback()) {
            return;
        }

        final Intent i = new Intent();
        i.putExtra("data", loginInfo);
        MpayActivity.launchUserCenter(activity, i);
    }

    /**
     * Tries three sources in turn: the icon from the stored login response, then the built-in
     * PlatformIcon resource for the type, and finally hiding the user views when neither exists.
     */
    private void setLoginTypeIcon(LoginType type) {
        Drawable icon = MpayLoginManager.getInstance().getLoginResponse().loadIcon(activity, loginInfo.sessionId, type);
        if (null != icon) {
            loginTypeIcon.setImageDrawable(icon);
        } else {
            PlatformIcon resIcon = PlatformIcon.forPlatform(type);
            if (null != resIcon) {
                loginTypeIcon.setImageResource(resIcon.iconRes);
            } else {
                //only here need hide the icon and name view,because it shows the icon and name views beginning.
                hideUserViews();
            }
        }
    }

    /**
     * The id line is set on every call. Then exactly one of three paths runs: no cached response,
     * or refresh set, starts fetchUserInfo and leaves the nickname views as they are; a guest or
     * unknown login shows the guest label and warning without an icon; any other type shows its
     * bound name and icon. For example, onCreate calls this with refresh true, so a fetch starts
     * even if a cached response exists; the fetch callback then calls it with false.
     */
    private void refreshCurrentUser(boolean refresh) {
        if (null == currentUserView) {
            currentUserView = activity.findViewById(R.id.netease_mpay_oversea__current_user);
        }
        if (null == guestWarningView) {
            guestWarningView = activity.findViewById(R.id.netease_mpay_oversea__guest_warnning);
        }
        if (null == idView) {
            idView = (TextView)currentUserView.findViewById(R.id.netease_mpay_oversea__id);
        }
        if (null == nicknameProgressBar) {
            nicknameProgressBar =  currentUserView.findViewById(R.id.netease_mpay_oversea__nickname_progress_bar);
        }
        if (null == nicknameView) {
            nicknameView =  (TextView)currentUserView.findViewById(R.id.netease_mpay_oversea__nickname);
        }
        if (null == loginTypeIcon) {
            loginTypeIcon = (ImageView)currentUserView.findViewById(R.id.netease_mpay_oversea__login_type);
        }

        idView.setText(activity.getString(R.string.netease_mpay_oversea__display_id, loginInfo.accountId));
        BoundAccountsResponse data = MpayLoginManager.getInstance().getCachedResponse(loginInfo.accountId);

        if (null == data || refresh) {
            fetchUserInfo();
        } else if (loginInfo.accountLoginType == LoginType.GUEST || loginInfo.accountLoginType == LoginType.UNKNOWN) { // 游客
            guestWarningView.setVisibility(View.VISIBLE);
            nicknameView.setVisibility(View.VISIBLE);
            nicknameProgressBar.setVisibility(View.GONE);
            nicknameView.setText(activity.getString(R.string.netease_mpay_oversea__guest));
            loginTypeIcon.setVisibility(View.GONE);
        } else { // 非游客
            guestWarningView.setVisibility(View.GONE);
            nicknameView.setVisibility(View.VISIBLE);
            nicknameProgressBar.setVisibility(View.GONE);
            nicknameView.setText(data.getBoundAccountName(loginInfo.accountLoginType));
            loginTypeIcon.setVisibility(View.VISIBLE);
            setLoginTypeIcon(loginInfo.accountLoginType);
        }
        // Runs on every path, but does nothing until showEntries has built the entries list.
        updateBindPoint();
    }

    /**
     * Without an id and token the whole header is made INVISIBLE, so it keeps its space, and no
     * fetch is started.
     */
    private void updateCurrentUserView(boolean userInfoAvailable, boolean refresh) {
        if (null == currentUserView) {
            currentUserView = activity.findViewById(R.id.netease_mpay_oversea__current_user);
        }

        if (userInfoAvailable) {
            refreshCurrentUser(refresh);
        } else {
            currentUserView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the first entry whose key is bind; the loop stops there. For a non-guest login the
     * point is always cleared, while for a guest it is only turned on, so a point cleared by a
     * click stays cleared.
     */
    private void updateBindPoint() {
        if (null == entries || entries.isEmpty()) {
            return;
        }

        for (EntryItem item : entries) {
            if (item.entry.key.equals(bindType)) {
                boolean needShowingPoint = false;
                if (loginInfo.accountLoginType != null &&
                        !TextUtils.isEmpty(loginInfo.accountId) &&
                        (loginInfo.accountLoginType == LoginType.GUEST || loginInfo.accountLoginType == LoginType.UNKNOWN)) {
                    EntryBundle state = new AccountStore(activity, loginInfo.sessionId).getState();
                    needShowingPoint = !state.isBound(loginInfo.accountId) && item.available;
                    // a guest's point is only ever switched on here
                    if (needShowingPoint) {
                        item.showRedPoint = needShowingPoint;
                        refreshEntry(item);
                    }
                } else {
                    item.showRedPoint = false;
                    refreshEntry(item);
                }
                break;
            }
        }
    }

    /**
     * Rebuilds the record from the stored login info: uid becomes the account id, accessToken the
     * token and channel the login type. The session id and callback are kept, so the callbacks
     * still reach the same caller.
     */
    private void reloadCurrentUser() {
        LoginInfo info = new ProviderRegistry(activity, loginInfo.sessionId).getLoginProvider().getLoginInfo();
        loginInfo = new HandlerArgs.AccountRecord(loginInfo.sessionId, info.uid, info.accessToken, info.channel, info.supportedChannels, loginInfo.getCallback());
    }

    /**
     * Repaints a cell only if it is on screen. Child views are indexed from the first visible
     * position: with the item at position 5 and first visible 3, child 2 is rebound. Off-screen
     * items pick up the change when getView binds them later; an item not in the list gives -1 and
     * is skipped.
     */
    public void refreshEntry(EntryItem entry) {
        int position = entries.indexOf(entry);
        int firstItem = entryGrid.getFirstVisiblePosition();
        int lastItem = entryGrid.getLastVisiblePosition();

        if (position >= firstItem && position <= lastItem) {
            View view = entryGrid.getChildAt(position - firstItem);
            entryAdapter.bindView(view, entry);
        }
        Logging.log("Item:position=" + position + ", needShowingPoint=" + entry.showRedPoint);
    }

    protected void showEntries(boolean userInfoAvailable, EntranceListResponse entranceList) {
        activity.findViewById(R.id.netease_mpay_oversea__user_center_loading).setVisibility(View.GONE);
        activity.findViewById(R.id.netease_mpay_oversea__user_center_content).setVisibility(View.VISIBLE);
        entryGrid = (GridViewNoScroll)activity.findViewById(R.id.netease_mpay_oversea__user_center_entry_list);
        entries = new ArrayList<EntryItem>();
        for (EntranceListResponse.Entrance entry : entranceList.entrances) {
            if (entry.status == 0) {
                continue;
            }

            // entries other than the built-in ones are only shown for http/https urls
            if (!entry.key.equals(switchType) && !entry.key.equals(newGameType) && !entry.key.equals(bindType)) {
                if (!entry.url.contains("http://") && !entry.url.contains("https://")) {
                    continue;
                }
            }

            entries.add(new EntryItem(userInfoAvailable, entry));
        }

        entryAdapter = new EntryAdapter(activity, entries);
        entryGrid.setAdapter(entryAdapter);
    }

    /**
     * Loads the entry list. On error, a code that ErrorUtils counts as success or conflict is
     * reported as a logout in the SWITCH_ACCOUNT scene, and any other code closes the screen. A
     * returned login is reported as a guest login, as in fetchUserInfo.
     */
    private void loadEntryList(final boolean userInfoAvailable) {
        new RoleListTask(activity, loginInfo.sessionId, loginInfo.accountId, loginInfo.token, new DataTask.DataCallback<EntranceListResponse>() {
            @Override
            public void onError(int errorCode, ApiError error) {
                if (ErrorUtils.isSuccessCode(errorCode) || ErrorUtils.isConflictCode(errorCode)) {
                    resultDispatcher.dispatchResult(new LoginResultHandler.LogoutResult(BaseApiRequest.Scene.SWITCH_ACCOUNT, error), loginInfo.getCallback());
                } else {
                    resultDispatcher.handleCloseView(new LoginResultHandler.CloseViewResult(), loginInfo.getCallback());
                }
            }

            @Override
            public void onSuccess(EntranceListResponse data) {
                showEntries(userInfoAvailable, data);
            }

            @Override
            public void onResult(String accessToken, LoginResponse response) {
                resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(BaseApiRequest.Scene.SWITCH_ACCOUNT, accessToken,
                        response.userId, LoginType.GUEST, response.accountName, response.accountTypes), loginInfo.getCallback());
            }
        }).execute();
    }

    /**
     * Landscape uses INVISIBLE, which keeps the space in the layout, and portrait uses GONE, which
     * collapses it. The user views must already have been looked up by refreshCurrentUser.
     */
    private void hideUserViews() {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            nicknameView.setVisibility(View.INVISIBLE);
            nicknameProgressBar.setVisibility(View.INVISIBLE);
            loginTypeIcon.setVisibility(View.INVISIBLE);
        } else {
            nicknameView.setVisibility(View.GONE);
            nicknameProgressBar.setVisibility(View.GONE);
            loginTypeIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only these four request codes are handled here; any other result is left to the
        // superclass.
        if (8 == requestCode
                || 9 == requestCode
                || 12 == requestCode
                || 15 == requestCode) {
            final LoginResultHandler.Result result = resultDispatcher.getResult(data);

            if (result != null && result.type == LoginResultHandler.ResultType.CLOSE_VIEW &&
                    result instanceof LoginResultHandler.CloseViewResult && !closeFlag) {
                closeFlag = ((LoginResultHandler.CloseViewResult)result).keepOpen;
            }

            // resultCode is compared with ResultType ordinals. A cancel or close from request 8
            // reloads the stored account and redraws the header from the cache. Every other result
            // is forwarded to the caller's callback.
            if (resultCode == LoginResultHandler.ResultType.CANCEL.ordinal()
                    || resultCode == LoginResultHandler.ResultType.CLOSE_VIEW.ordinal()) {
                if (8 == requestCode) {
                    reloadCurrentUser();
                    refreshCurrentUser(false);
                }
            } else {
                resultDispatcher.handleIntentResult(data, loginInfo.getCallback());
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed and reported as a close that carries the latched closeFlag.
        resultDispatcher.handleCloseView(new LoginResultHandler.CloseViewResult(closeFlag), loginInfo.getCallback());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent i = activity.getIntent();
        try {
            // A missing extra or a wrong type leaves loginInfo null, and the check below then
            // closes the screen.
            loginInfo = (HandlerArgs.AccountRecord)i.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }

        if (null == loginInfo || null == loginInfo.getCallback()) {
            // No callback exists at this point, so the close is reported with null.
            resultDispatcher.handleCloseView(new LoginResultHandler.CloseViewResult(), null);
            return;
        }

        activity.setContentView(R.layout.netease_mpay_oversea__user_center);
        // The content stays hidden behind the loading view until showEntries receives the entry
        // list.
        activity.findViewById(R.id.netease_mpay_oversea__user_center_content).setVisibility(View.GONE);
        activity.findViewById(R.id.netease_mpay_oversea__user_center_loading).setVisibility(View.VISIBLE);

        TitleBarView titleBar = (TitleBarView)activity.findViewById(R.id.netease_mpay_oversea__title_bar);

        titleBar.setBackAction(new ViewUtils.ThrottledClickListener() {
            @Override
            protected void onSafeClick(View v) {
                resultDispatcher.handleCloseView(new LoginResultHandler.CloseViewResult(closeFlag), loginInfo.getCallback());
            }
        }, activity.getString(R.string.netease_mpay_oversea__user_center));
        TextView versionTextView = (TextView)activity.findViewById(R.id.netease_mpay_oversea__version);
        versionTextView.setText("a1.19.4");

        // 是否能拉取到用户信息，如果没能拉取到，则关闭用户头像及昵称相关元素
        boolean userInfoAvailable = !TextUtils.isEmpty(loginInfo.accountId) && !TextUtils.isEmpty(loginInfo.token);
        // refresh true forces a server fetch of the account header even when a cached response
        // exists.
        updateCurrentUserView(userInfoAvailable, true);
        // Runs alongside the header fetch; whichever finishes later sees the other's state,
        // because updateBindPoint waits for entries and EntryItem computes its own point.
        loadEntryList(userInfoAvailable);
    }
}
