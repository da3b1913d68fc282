// Stand-in for the NeoX engine's render view.
package com.netease.neox;

import android.content.Context;
import android.view.View;

public class NeoXView extends View {
    public NeoXView(Context context) {
        super(context);
        setFocusable(true);
    }

    /** Hides the system UI after a delay; nothing to hide here. */
    public void delayedHide(int delayMillis) {
    }
}
