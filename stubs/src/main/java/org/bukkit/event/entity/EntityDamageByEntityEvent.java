// Stand-in for the Paper 1.21.1 API (never fired by the stand-in server); see README.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageByEntityEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private EntityDamageByEntityEvent() {}

    /**
     * Always null here; Bukkit returns the damaging entity.
     */
    public Entity getDamager() { return null; }
}
