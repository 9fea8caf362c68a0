// Stand-in for PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion); see README.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        if (!canRegister() || !Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return false;
        PlaceholderAPI.EXPANSIONS.put(getIdentifier().toLowerCase(Locale.ROOT), this);
        return true;
    }
}
