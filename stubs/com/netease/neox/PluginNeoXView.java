// Stand-in for the NeoX engine's view plugin: creates the engine's view and shows it.
package com.netease.neox;

import android.app.Activity;
import android.os.Bundle;

public class PluginNeoXView extends PluginAdapter {
    private NeoXView view;

    public String getName() {
        return "NeoXView";
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        view = new NeoXView(activity);
        activity.setContentView(view);
    }

    public NeoXView getView() {
        return view;
    }
}
