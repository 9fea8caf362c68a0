// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
