// Stand-in for the Paper 1.21.1 API; see README.
package com.destroystokyo.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PlayerSetSpawnEvent extends PlayerEvent implements Cancellable {
    private final Cause cause;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * Only the cause is kept here; Paper's event also stores the location and the flags behind
     * getters.
     */
    public PlayerSetSpawnEvent(Player who, Cause cause, Location location, boolean forced, boolean notifyPlayer, Component notification) {
        super(who);
        this.cause = cause;
    }

    public Cause getCause() { return cause; }

    public enum Cause {
        BED, RESPAWN_ANCHOR, PLAYER_RESPAWN, COMMAND, PLUGIN, UNKNOWN
    }
}
