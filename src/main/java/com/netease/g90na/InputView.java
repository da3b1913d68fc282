/*
 * Owns one EditText that is added to the activity's content at construction and stays hidden until
 * show(true). Each setter stores a value in a field and calls update. update, on the UI thread,
 * reapplies layout, font, colour, input type and hint from all the fields at once, so setters can
 * come in any order and from any thread. The done key, or any caller of inputFinish, reads the
 * text, hides the box and keyboard, and hands the text to NativeOnInputFinished.
 */
package com.netease.g90na;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.neox.NativeInterface;

/**
 * The text-input overlay over the game. Bordered: a framed edit box along the bottom of the screen
 * with the default font. Borderless: a bare edit box at the rect the engine gives, in its font size
 * and colour. Finishing sends the text to the engine (NativeOnInputFinished); the filter pattern
 * picks the keyboard: 0 any text, 1 numbers, 2 a password.
 */
public class InputView {
    /**
     * In update, any other filter value, 0 included, gives plain text input.
     */
    static final int FILTER_NUMBER = 1;
    static final int FILTER_PASSWORD = 2;

    private Activity m_activity;
    private EditText m_edit;
    private float m_default_font_size;
    private int m_default_font_color;

    private boolean m_borderless = false;
    /**
     * Set on the calling thread at once, not in the posted runnable, so inputFinish sees a hide
     * even before the UI thread has run it.
     */
    private boolean m_shown = false;
    /**
     * Pixel rect used only in borderless mode: the left and top margins, then the width and
     * height.
     */
    private int m_x, m_y, m_w, m_h;
    /**
     * Pixels, passed to setTextSize with COMPLEX_UNIT_PX. It starts as the EditText's getTextSize,
     * which is also in pixels.
     */
    private float m_font_size;
    private int m_font_color;
    private int m_filter = 0;
    private String m_hint = "";
    private Drawable m_default_background;

    public InputView(Activity activity) {
        m_activity = activity;
        m_edit = new EditText(activity);
        m_edit.setSingleLine(true);
        // IME_ACTION_DONE makes the enter key raise an editor action that reaches the listener
        // below. NO_EXTRACT_UI keeps the keyboard from opening its own full-screen editor.
        m_edit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The defaults are read before any update changes them, so the getters and the bordered
        // background keep the stock EditText look.
        m_default_font_size = m_edit.getTextSize();
        m_default_font_color = m_edit.getCurrentTextColor();
        m_default_background = m_edit.getBackground();
        m_font_size = m_default_font_size;
        m_font_color = m_default_font_color;
        m_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action counts as a confirmed finish, whatever its actionId. Returning
                // true consumes it.
                inputFinish(true);
                return true;
            }
        });
        m_edit.setVisibility(View.GONE);
        // Same layout as the bordered branch of update, so the box starts bordered.
        activity.addContentView(m_edit, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public boolean isBorderless() {
        return m_borderless;
    }

    public float getDefaultFontSize() {
        return m_default_font_size;
    }

    public int getDefaultFontColor() {
        return m_default_font_color;
    }

    public void setFilterPattern(int filter) {
        m_filter = filter;
        update();
    }

    public void setText(final String text) {
        // Only the text changes; the fields that update reapplies are left alone.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_edit.setText(text);
            }
        });
    }

    public void setHint(String hint) {
        m_hint = hint;
        update();
    }

    public void setLocation(int x, int y, int w, int h) {
        m_x = x;
        m_y = y;
        m_w = w;
        m_h = h;
        update();
    }

    public void setBorderless(boolean borderless) {
        m_borderless = borderless;
        update();
    }

    public void setFontSize(float size) {
        m_font_size = size;
        update();
    }

    public void setFontColor(int color) {
        m_font_color = color;
        update();
    }

    /**
     * Shows the edit box with the keyboard, or hides both.
     */
    public void show(final boolean show) {
        m_shown = show;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (show) {
                    m_edit.setVisibility(View.VISIBLE);
                    m_edit.requestFocus();
                    // The cursor goes to the end of any text set earlier.
                    m_edit.setSelection(m_edit.getText().length());
                    imm.showSoftInput(m_edit, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(m_edit.getWindowToken(), 0);
                    m_edit.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Ends the input: hides the box and sends its text to the engine; confirmed is true when the
     * user pressed the keyboard's done key, false when the input was cut short.
     */
    public void inputFinish(boolean confirmed) {
        // A second call after the box is hidden returns without notifying the engine again.
        if (!m_shown)
            return;
        // The text is read before hiding. show only posts the hide, so the engine call below runs
        // on the calling thread, possibly before the box disappears.
        String text = m_edit.getText().toString();
        show(false);
        NativeInterface.NativeOnInputFinished(text, confirmed);
    }

    private void update() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams lp;
                if (m_borderless) {
                    // Borderless mode anchors the box top-left. For example, setLocation(100, 200,
                    // 400, 60) gives margins of 100 and 200 and a 400×60 box.
                    lp = new FrameLayout.LayoutParams(m_w, m_h, Gravity.TOP | Gravity.LEFT);
                    lp.leftMargin = m_x;
                    lp.topMargin = m_y;
                    // Dropping the background and padding lets the text fill the engine's rect.
                    m_edit.setBackground(null);
                    m_edit.setPadding(0, 0, 0, 0);
                } else {
                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                    // Restores the stock frame saved at construction and docks the box at the
                    // bottom again.
                    m_edit.setBackground(m_default_background);
                }
                m_edit.setLayoutParams(lp);
                m_edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_font_size);
                m_edit.setTextColor(m_font_color);
                if (m_filter == FILTER_NUMBER)
                    m_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                else if (m_filter == FILTER_PASSWORD)
                    m_edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                else
                    m_edit.setInputType(InputType.TYPE_CLASS_TEXT);
                m_edit.setHint(m_hint);
            }
        });
    }
}
