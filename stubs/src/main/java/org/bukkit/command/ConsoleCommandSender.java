// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
