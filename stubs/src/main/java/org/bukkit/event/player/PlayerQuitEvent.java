// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    private Component quitMessage;

    /**
     * The reason is dropped here, unlike Bukkit's getReason.
     */
    public PlayerQuitEvent(Player who, Component quitMessage, QuitReason quitReason) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public Component quitMessage() { return quitMessage; }

    public void quitMessage(Component quitMessage) { this.quitMessage = quitMessage; }

    public enum QuitReason {
        DISCONNECTED
    }
}
