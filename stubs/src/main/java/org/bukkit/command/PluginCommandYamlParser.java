// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            // Reads only aliases, while Bukkit also sets description, usage and permission and
            // drops aliases containing colons.
            Command command = new PluginCommand(entry.getKey(), plugin);
            Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
            if (aliases instanceof List<?> list) {
                command.setAliases(list.stream().map(String::valueOf).toList());
            } else if (aliases != null) {
                command.setAliases(List.of(aliases.toString()));
            }
            commands.add(command);
        }
        return commands;
    }
}
