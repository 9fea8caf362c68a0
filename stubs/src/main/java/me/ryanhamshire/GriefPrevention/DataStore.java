// Stand-in for GriefPrevention (me.ryanhamshire.GriefPrevention.DataStore); see README.
package me.ryanhamshire.GriefPrevention;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DataStore {
    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();

    public PlayerData getPlayerData(UUID playerID) {
        return players.computeIfAbsent(playerID, id -> new PlayerData());
    }
}
