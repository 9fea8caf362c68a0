// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    boolean isPluginEnabled(String name);

    void registerEvents(Listener listener, Plugin plugin);
}
