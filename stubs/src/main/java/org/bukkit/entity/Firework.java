// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends Projectile {
    FireworkMeta getFireworkMeta();

    void setFireworkMeta(FireworkMeta meta);
}
