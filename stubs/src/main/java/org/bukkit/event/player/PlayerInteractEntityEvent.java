// Stand-in for the Paper 1.21.1 API (never fired by the stand-in server); see README.
package org.bukkit.event.player;

import org.bukkit.event.Cancellable;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    PlayerInteractEntityEvent() {
        super(null);
    }
}
