// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.scheduler;

public interface BukkitTask {
}
