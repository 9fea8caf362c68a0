package net.velrirel.startflow;

import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Replaces the vanilla join/quit announcements with configurable Startflow
 * messages. When a feature is disabled, or its configured key has no text in
 * the default-language message file, the vanilla message is left untouched.
 */
final class JoinMessages implements Listener {

    private final Messages messages;
    private final Supplier<GuideSettings> settings;

    JoinMessages(Messages messages, Supplier<GuideSettings> settings) {
        this.messages = messages;
        this.settings = settings;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Settings are fetched on every event, so a reload applies to the next join.
        MessageFeatureSettings config = settings.get().joinMessages();
        if (!config.enabled()) {
            return;
        }
        Player player = event.getPlayer();
        // The announcement is a single message seen by everyone, so it uses the default language
        // rather than the joining player's locale.
        String defaultLanguage = settings.get().defaultLanguage();
        Map<String, String> tokens = Map.of(
                "player", player.getName(),
                "online", String.valueOf(Bukkit.getOnlinePlayers().size()));

        // If the first-join key has no text, a new player gets the regular join message instead.
        if (config.firstJoinBroadcast() && !player.hasPlayedBefore()) {
            String firstKey = config.firstJoin();
            if (firstKey != null && !firstKey.isBlank() && messages.has(defaultLanguage, firstKey)) {
                event.joinMessage(messages.message(defaultLanguage, firstKey, tokens));
                // Returning here keeps the regular join message from replacing the first-join one.
                return;
            }
        }

        String joinKey = config.join();
        if (joinKey != null && !joinKey.isBlank() && messages.has(defaultLanguage, joinKey)) {
            event.joinMessage(messages.message(defaultLanguage, joinKey, tokens));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        MessageFeatureSettings config = settings.get().joinMessages();
        if (!config.enabled()) {
            return;
        }
        String quitKey = config.quit();
        if (quitKey == null || quitKey.isBlank()) {
            return;
        }
        // Without text for the key, the vanilla quit message is kept.
        String defaultLanguage = settings.get().defaultLanguage();
        if (!messages.has(defaultLanguage, quitKey)) {
            return;
        }
        Player player = event.getPlayer();
        // The quitting player is still counted while the event runs, so the
        // online count is adjusted to reflect who remains.
        Map<String, String> tokens = Map.of(
                "player", player.getName(),
                "online", String.valueOf(Math.max(0, Bukkit.getOnlinePlayers().size() - 1)));
        event.quitMessage(messages.message(defaultLanguage, quitKey, tokens));
    }
}
