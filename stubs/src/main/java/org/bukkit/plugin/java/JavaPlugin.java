// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private boolean isEnabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;

    /**
     * Unlike Bukkit, which throws unless its plugin class loader loaded the class, this accepts
     * any loader; every getter returns null until init runs.
     */
    public JavaPlugin() {}

    final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        // A plain named java.util.logging logger, not Bukkit's plugin logger that prefixes each
        // message with the plugin name.
        this.logger = Logger.getLogger(description.getName());
    }

    @Override
    public final File getDataFolder() { return dataFolder; }

    @Override
    public final PluginDescriptionFile getDescription() { return description; }

    @Override
    public final PluginMeta getPluginMeta() { return description; }

    @Override
    public final String getName() { return description.getName(); }

    @Override
    public final Server getServer() { return server; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public final boolean isEnabled() { return isEnabled; }

    protected final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (enabled) onEnable(); else onDisable();
        }
    }

    public InputStream getResource(String filename) {
        try {
            URL url = classLoader instanceof URLClassLoader own ? own.findResource(filename) : classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            outFile.getParentFile().mkdirs();
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because "
                    + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}
}
