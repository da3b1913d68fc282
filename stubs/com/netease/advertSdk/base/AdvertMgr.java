// Stand-in for the advertSdk ad-event service: records the events it is given.
package com.netease.advertSdk.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvertMgr {
    private static final AdvertMgr inst = new AdvertMgr();

    /** Each event as {name, channel, json, extra} or {name, map}. */
    public final List<Object[]> events = new ArrayList<>();
    private final Map<String, String> props = new HashMap<>();

    public static AdvertMgr getInst() {
        return inst;
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public void init(Context context) {
    }

    /**
     * Recorded in memory only; the real service reports it.
     */
    public void trackEvent(String eventName, String channel, String json, Map<String, String> extra) {
        events.add(new Object[]{eventName, channel, json, extra});
    }

    public void trackEvent(String eventName, Map<String, String> params) {
        events.add(new Object[]{eventName, params});
    }
}
