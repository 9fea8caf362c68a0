// Stand-in for the Paper 1.21.1 API (never fired by the stand-in server); see README.
package org.bukkit.event.player;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    private PlayerInteractAtEntityEvent() {}
}
