// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    Locale locale();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
