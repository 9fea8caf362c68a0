// Stand-in for GriefPrevention (me.ryanhamshire.GriefPrevention.GriefPrevention): what ClaimLink reads; see README.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.plugin.java.JavaPlugin;

public class GriefPrevention extends JavaPlugin {
    public static GriefPrevention instance;
    public DataStore dataStore = new DataStore() {};

    @Override
    public void onEnable() {
        // Only sets instance here, whereas GriefPrevention also loads its claims.
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }
}
