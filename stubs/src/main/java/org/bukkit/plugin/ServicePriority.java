// Stand-in for the Paper 1.21.1 API (a subset of the enum); see README.
package org.bukkit.plugin;

/**
 * Bukkit also has Lowest, Low, High and Highest.
 */
public enum ServicePriority {
    Normal
}
