// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockBreakEvent extends Event implements Cancellable {
    private final Player player;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * The block is dropped here, unlike Bukkit, which returns it from getBlock.
     */
    public BlockBreakEvent(Block theBlock, Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
