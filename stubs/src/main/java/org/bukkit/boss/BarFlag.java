// Stand-in for the Paper 1.21.1 API (no constants needed here); see README.
package org.bukkit.boss;

public enum BarFlag {
}
