// Stand-in only (not Paper API): lets the stand-in server start and stop a JavaPlugin; see README.
package org.bukkit.plugin.java;

import java.io.File;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class StandInHook {
    private StandInHook() {}

    public static void init(JavaPlugin plugin, Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        plugin.init(server, description, dataFolder, loader);
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
