// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name, version, main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();
    private final List<String> softDepend = new ArrayList<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        name = pluginName;
        version = pluginVersion;
        main = mainClass;
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            map = (Map<?, ?>) new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        if (map == null) throw new InvalidDescriptionException("plugin.yml is empty");
        // Unlike Bukkit, the name is not checked against its allowed characters and spaces are not
        // turned into underscores.
        name = required(map, "name");
        version = required(map, "version");
        // Bukkit also rejects a main class inside org.bukkit; this stub accepts any value.
        main = required(map, "main");
        if (map.get("commands") instanceof Map<?, ?> all) {
            all.forEach((command, options) -> {
                Map<String, Object> copy = new LinkedHashMap<>();
                if (options instanceof Map<?, ?> values) values.forEach((k, v) -> copy.put(String.valueOf(k), v));
                commands.put(String.valueOf(command), copy);
            });
        }
        PermissionDefault fallback = map.get("default-permission") == null
            ? PermissionDefault.OP : PermissionDefault.getByName(map.get("default-permission").toString());
        if (map.get("permissions") instanceof Map<?, ?> all) {
            all.forEach((permission, options) -> {
                // Only each permission's default is read; description and children are dropped,
                // and an unknown default falls back silently where Bukkit throws.
                Object value = options instanceof Map<?, ?> values ? values.get("default") : null;
                PermissionDefault byName = value == null ? null : PermissionDefault.getByName(value.toString());
                permissions.add(new Permission(String.valueOf(permission), byName == null ? fallback : byName));
            });
        }
        if (map.get("softdepend") instanceof List<?> list) list.forEach(entry -> softDepend.add(String.valueOf(entry)));
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) throw new InvalidDescriptionException(key + " is not defined");
        return value.toString();
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getVersion() { return version; }

    public String getMain() { return main; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    public List<Permission> getPermissions() { return permissions; }

    public List<String> getSoftDepend() { return softDepend; }
}
