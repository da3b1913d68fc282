/*
 * A LinearLayout that inflates the title bar layout into itself and shows the application's icon.
 * The host can set the title, the back button's click listener, and whether the back or the close
 * icon is shown. Every constructor runs initViews, so the setters work right after construction.
 */
package com.netease.mpay.oversea.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mpay.oversea.R;

public class TitleBarView extends LinearLayout {

    public enum ReturnStyle {
        // 返回逻辑
        BACK,
        CLOSE,
    }

    private View backButton;
    private TextView titleText;

    public TitleBarView(Context context) {
        super(context);
        initViews(context);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TitleBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated with this as parent for its layout params but not attached, then added
        // explicitly as the only child.
        View layout = LayoutInflater.from(context).inflate(R.layout.netease_mpay_oversea__title_bar,
                this, false);
        addView(layout);
        ImageView logoView = (ImageView) findViewById(R.id.netease_mpay_oversea__title_bar_icon);
        try {
            // An application with no icon has id 0, for which getDrawable throws
            // Resources.NotFoundException, so the code lands in the catch.
            logoView.setImageDrawable(getResources().getDrawable(getContext().getApplicationInfo().icon));
        } catch (Exception e) {
            logoView.setVisibility(GONE);// 加载图标失败，则不显示图标
        }
        backButton = findViewById(R.id.netease_mpay_oversea__title_bar_back);
        titleText = (TextView) findViewById(R.id.netease_mpay_oversea__title_bar_title);
    }

    public void setBackAction(OnClickListener listener, String title) {


        // Sets the listener and the title together; setTitle changes only the text.
        backButton.setOnClickListener(listener);
        titleText.setText(title);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * Shows exactly one of the back and close icons and leaves the click listener unchanged. A
     * null style throws NullPointerException at the switch.
     */
    public void setReturnStyle(ReturnStyle style) {
        switch (style) {
            case BACK:
                findViewById(R.id.netease_mpay_oversea__title_bar_back_icon).setVisibility(View.VISIBLE);
                findViewById(R.id.netease_mpay_oversea__title_bar_close_icon).setVisibility(View.GONE);
                break;
            case CLOSE:
                findViewById(R.id.netease_mpay_oversea__title_bar_back_icon).setVisibility(View.GONE);
                findViewById(R.id.netease_mpay_oversea__title_bar_close_icon).setVisibility(View.VISIBLE);
                break;
        }
    }

}
