// Stand-in for Huawei's iAware game service; reportPhoneInfo plays the device sending a state update.
package com.huawei.iaware.sdk.gamesdk;

import java.util.ArrayList;
import java.util.List;

public class IAwareGameSdk {
    public interface GameCallBack {
        void getPhoneInfo(String valueNames);
    }

    private static final List<GameCallBack> callBacks = new ArrayList<>();

    public void registerGame(String packageName, GameCallBack callBack) {
        callBacks.add(callBack);
    }

    public void updateGameAppInfo(String gameInfo) {
    }

    public static void reportPhoneInfo(String valueNames) {
        for (GameCallBack c : callBacks) {
            c.getPhoneInfo(valueNames);
        }
    }
}
