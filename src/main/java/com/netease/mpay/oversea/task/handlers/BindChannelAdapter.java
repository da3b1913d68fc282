/*
 * Feeds a list view of login channels the user can bind, one row per BindEntry. Each BindEntry
 * pairs display data (ChannelInfo: name, fallback icon, username, bindable and bound flags) with
 * the ChannelBinding that is handed to the OnEntryClickListener when a bindable row is tapped.
 * getView reuses recycled rows and sets the icon, the texts and the bind or unbind labels from
 * those flags. It attaches a throttled click listener only to bindable rows. The adapter keeps the
 * caller's entries list by reference, so getCount and getView read whatever the list holds at that
 * moment.
 */
package com.netease.mpay.oversea.task.handlers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.widget.ViewUtils;

import java.util.ArrayList;

public class BindChannelAdapter extends BaseAdapter {

    /**
     * Receives only the ChannelBinding of the tapped row, never its ChannelInfo.
     */
    public static interface OnEntryClickListener {
        void onEntryClick(ChannelBinding binding);
    }

    public BindChannelAdapter(Context context, int layoutType, ArrayList<BindEntry> entries, OnEntryClickListener listener) {
        this.context = context;
        this.layoutType = layoutType;
        this.entries = entries;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end yields null instead of throwing.
        return position >= entries.size() ? null : entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the list supplies no recycled view. Every field below is set
        // again on each call, because a recycled row still shows the previous entry's icon, texts
        // and listener.
        if (null == convertView) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.netease_mpay_oversea__select_bind_entry, parent, false);
        }

        ImageView channelIcon = (ImageView) convertView.findViewById(R.id.netease_mpay_oversea__bind_channel_icon);
        TextView channelName = (TextView) convertView.findViewById(R.id.netease_mpay_oversea__bind_channel_name);
        TextView channelUserName = (TextView) convertView.findViewById(R.id.netease_mpay_oversea__bind_channel_username);
        View bindText = convertView.findViewById(R.id.netease_mpay_oversea__bind_text);
        TextView unbindText = (TextView)convertView.findViewById(R.id.netease_mpay_oversea__unbind_text);
        View enterView = convertView.findViewById(R.id.netease_mpay_oversea__enter);

        final BindEntry entry = entries.get(position);

        // Prefers the icon that the login response supplies for the channel type, passing null as
        // the type when the entry or its binding is missing. When no icon comes back, the bundled
        // iconRes is used.
        Drawable iconDrawable = MpayLoginManager.getInstance().getLoginResponse().loadIcon(context, MpayLoginManager.getInstance().getGameCode(), entry == null ? null : entry.binding == null ? null : entry.binding.channelType);
        if (iconDrawable != null) {
            channelIcon.setImageDrawable(iconDrawable);
        } else {
            channelIcon.setImageResource(entry.info.iconRes);
        }
        channelIcon.setVisibility(View.VISIBLE);

        channelName.setText(entry.info.name);
        channelName.setVisibility(View.VISIBLE);

        // A null or empty username hides the line with GONE, so it takes no space in the row.
        if (!TextUtils.isEmpty(entry.info.username)) {
            channelUserName.setText(entry.info.username);
            channelUserName.setVisibility(View.VISIBLE);
        } else {
            channelUserName.setVisibility(View.GONE);
        }

        bindText.setVisibility(entry.info.bindable && !entry.info.bound ? View.VISIBLE : View.GONE);

        // Label table: bound and bindable shows "go unbind"; bound but not bindable shows "bound";
        // not bound but bindable shows only the bind label; neither flag shows no label.
        if (entry.info.bound) {
            bindText.setVisibility(View.GONE);
            unbindText.setText(entry.info.bindable ? R.string.netease_mpay_oversea__go_unbind : R.string.netease_mpay_oversea__bound);
            unbindText.setVisibility(View.VISIBLE);
        } else {
            bindText.setVisibility(entry.info.bindable ? View.VISIBLE : View.GONE);
            unbindText.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the arrow's space, so rows with and without it stay
        // aligned.
        enterView.setVisibility(entry.info.bindable? View.VISIBLE : View.INVISIBLE);

        // A row that is not bindable is made unclickable and disabled, and its listener is cleared
        // below. Without this, a recycled row from a bindable entry would keep its old listener
        // and fire for the wrong channel.
        convertView.setClickable(entry.info.bindable);
        convertView.setEnabled(entry.info.bindable);
        if (entry.info.bindable) {
            convertView.setOnClickListener(new ViewUtils.ThrottledClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    // A bindable entry that has no binding produces no callback.
                    if (entry == null || entry.binding == null) {
                        return;
                    }

                    if (BindChannelAdapter.this.listener != null) {
                        BindChannelAdapter.this.listener.onEntryClick(entry.binding);
                    }
                }
            });
        } else {
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * channelType drives the icon lookup in getView. enabled is only carried along to the
     * listener.
     */
    public static class ChannelBinding {
        public LoginType channelType;
        public boolean enabled;

        public ChannelBinding(LoginType channelType, boolean enabled) {
            this.channelType = channelType;
            this.enabled = enabled;
        }
    }

    /**
     * The fields are package-private and are read directly by getView; bindable and bound together
     * choose the labels.
     */
    public static class ChannelInfo {
        public ChannelInfo(String name, int iconRes, boolean bindable, boolean bound, String username) {
            this.name = name;
            this.iconRes = iconRes;
            this.bindable = bindable;
            this.bound = bound;
            this.username = username;
        }

        String name;
        int iconRes;
        boolean bindable;
        boolean bound;
        String username;
    }

    /**
     * getView expects info to be non-null. binding may be null, in which case the icon falls back
     * to iconRes and clicks are ignored.
     */
    public static class BindEntry {
        public BindEntry(ChannelInfo info, ChannelBinding binding) {
            this.info = info;
            this.binding = binding;
        }

        ChannelInfo info;
        ChannelBinding binding;
    }

    protected Context context;
    protected int layoutType;
    protected ArrayList<BindEntry> entries;
    protected OnEntryClickListener listener;
}
