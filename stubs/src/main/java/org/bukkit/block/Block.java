// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
