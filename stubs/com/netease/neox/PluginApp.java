// Stand-in for the NeoX engine's application plugin; it does nothing here.
package com.netease.neox;

public class PluginApp extends PluginAdapter {
    public String getName() {
        return "app";
    }
}
