// Stand-in for the NeoX engine's plugin manager: the plugins in registration order.
package com.netease.neox;

import java.util.ArrayList;
import java.util.List;

public class PluginManager {
    private final List<IPlugin> plugins = new ArrayList<>();

    public void register(IPlugin plugin) {
        plugins.add(plugin);
    }

    public List<IPlugin> getPlugins() {
        return plugins;
    }

    public IPlugin getPlugin(String name) {
        for (IPlugin p : plugins) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
