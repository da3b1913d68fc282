/*
 * Holds at most one hardware backend, chosen by maker name, in a static field. Picking a new
 * backend disposes the old one first. Callers reach the active backend through
 * getHardwarePerfInst.
 */
package com.netease.g90na;

public class HardwarePerfMgr {

    public static final String TAG = "HardwarePerfMgr";

    private static HardwarePerfMgr instance;

    /**
     * Static, so every caller shares the same backend no matter which instance it uses.
     */
    private static HardwarePerfBase hardwarePerfBase;

    public static HardwarePerfMgr getInstance() {
        if (instance == null) {
            instance = new HardwarePerfMgr();
        }

        return instance;
    }

    public void initialize(String name) {
        // dispose also nulls the field, so an unknown name such as "xiaomi" leaves no backend
        // active and isInitialized then returns false.
        if (hardwarePerfBase != null) {
            dispose();
        }

        // Names match exactly: "Vivo" or "VIVO" select nothing.
        if ("vivo".equals(name)) {
            hardwarePerfBase = new HardwarePerfVivo();
        } else if ("oppo".equals(name)) {
            hardwarePerfBase = new HardwarePerfOppo();
        } else if ("huawei".equals(name)) {
            hardwarePerfBase =  new HardwarePerfHuawei();
        }

        if (hardwarePerfBase != null) {
            hardwarePerfBase.initialize();
        }
    }

    public boolean isInitialized() {
        return hardwarePerfBase != null && hardwarePerfBase.isInitialized();
    }

    public HardwarePerfBase getHardwarePerfInst() {
        return hardwarePerfBase;
    }

    public void dispose() {
        if (hardwarePerfBase != null) {
            hardwarePerfBase.dispose();
        }

        hardwarePerfBase = null;
    }
}
