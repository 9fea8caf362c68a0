// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityPickupItemEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * The item and remaining count are dropped here, unlike Bukkit's getItem and getRemaining.
     */
    public EntityPickupItemEvent(LivingEntity entity, Item item, int remaining) {
        this.entity = entity;
    }

    public LivingEntity getEntity() { return entity; }
}
