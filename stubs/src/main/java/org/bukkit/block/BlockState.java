// Stand-in for the Paper 1.21.1 API (only a parameter type here; the stand-in may pass null); see README.
package org.bukkit.block;

public interface BlockState {
}
