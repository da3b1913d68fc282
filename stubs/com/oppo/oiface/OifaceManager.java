// Stand-in for Oppo's oiface service; reportStatus plays the device sending a status update.
package com.oppo.oiface;

public class OifaceManager {
    private static final OifaceManager instance = new OifaceManager();
    private CallBack callBack;

    public static OifaceManager getInstance() {
        return instance;
    }

    public void systemStatus(CallBack callBack) {
        this.callBack = callBack;
    }

    public String getOifaceversion() {
        return "1.0";
    }

    public void updateGameInfo(String gameInfo) {
    }

    public void applyHardwareResource(String resource) {
    }

    public void reportStatus(String status) {
        if (callBack != null) {
            callBack.systemCallBack(status);
        }
    }
}
