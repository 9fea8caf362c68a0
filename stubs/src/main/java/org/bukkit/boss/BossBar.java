// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setProgress(double progress);

    void addPlayer(Player player);

    void removeAll();
}
