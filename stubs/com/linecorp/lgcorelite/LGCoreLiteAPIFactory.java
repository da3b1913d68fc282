// Stand-in for LINE Game's LGCoreLite factory (one process-wide API instance).
package com.linecorp.lgcorelite;

import android.content.Context;

import com.linecorp.lgcorelite.listener.LGCoreLiteListener;

public class LGCoreLiteAPIFactory {
    private static LGCoreLiteAPI instance;

    public static synchronized void createInstance(Context context, String appId, String serverMode,
                                                   String environment, LGCoreLiteListener listener) {
        instance = new LGCoreLiteAPI(listener);
    }

    public static synchronized LGCoreLiteAPI getInstance() {
        return instance;
    }
}
