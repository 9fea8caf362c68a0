/*
 * Gives each player a configured starter kit once, triggered either on join or when rules are
 * accepted, depending on the case-insensitive giveOn setting. A grant first claims the "kit"
 * reward through storage asynchronously. On success the UUID goes into pendingGrants, and a global
 * task re-finds the player and schedules the item hand-out as a player task. If the player is gone
 * or the hand-out fails, storage.resetKit is called. The quit handler does the same while a grant
 * is still pending, and because Set.remove returns true only once, each pending claim is reset at
 * most once.
 */
package net.velrirel.startflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class StarterKit implements Listener {
    private final StartFlowPlugin plugin;
    private final Storage storage;
    private final Messages messages;
    private final Supplier<GuideSettings> settings;
    private final Tasks tasks;
    /**
     * UUIDs whose claim succeeded but whose items are not handed out yet. The set is concurrent
     * because it is touched from the storage future callback, scheduled tasks and the quit event.
     */
    private final Set<UUID> pendingGrants = ConcurrentHashMap.newKeySet();

    StarterKit(
        StartFlowPlugin plugin,
        Storage storage,
        Messages messages,
        Supplier<GuideSettings> settings,
        Tasks tasks
    ) {
        this.plugin = plugin;
        this.storage = storage;
        this.messages = messages;
        this.settings = settings;
        this.tasks = tasks;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        StarterKitSettings config = settings.get().starterKit();
        // Only "first-join" in any letter case gives on join; every other giveOn value is left to
        // onRulesAccepted or ignored.
        if (!config.enabled() || !config.giveOn().equalsIgnoreCase("first-join")) {
            return;
        }
        giveIfEligible(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // The player quit between the successful claim and the hand-out, so the stored kit state
        // is reset rather than left claimed with no items given.
        if (pendingGrants.remove(uuid)) {
            storage.resetKit(uuid);
        }
    }

    void onRulesAccepted(Player player) {
        StarterKitSettings config = settings.get().starterKit();
        if (!config.enabled() || !config.giveOn().equalsIgnoreCase("rules-accept")) {
            return;
        }
        giveIfEligible(player);
    }

    void giveIfEligible(Player player) {
        if (!player.isOnline()) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // The callback runs when storage completes; a false result means no claim was made for
        // this call and nothing is scheduled.
        storage.claimReward(uuid, "kit").thenAccept(granted -> {
            if (!granted) {
                return;
            }
            // The marker is added before scheduling, so a quit that happens before the tasks run
            // still triggers the reset in onQuit.
            pendingGrants.add(uuid);
            tasks.global(() -> {
                // The player is looked up again by UUID because time may have passed since the
                // claim, and the earlier Player reference is not reused for the online check.
                Player online = Bukkit.getPlayer(uuid);
                if (online == null || !online.isOnline()) {
                    if (pendingGrants.remove(uuid)) {
                        storage.resetKit(uuid);
                    }
                    return;
                }
                tasks.player(online, () -> {
                    // grant returns false only if the player went offline, so the claim is undone.
                    if (!grant(online)) {
                        if (pendingGrants.remove(uuid)) {
                            storage.resetKit(uuid);
                        }
                        return;
                    }
                    // On success only the marker is dropped and the claim stays recorded.
                    pendingGrants.remove(uuid);
                });
            });
        });
    }

    /**
     * Clears the stored kit state first. If the player is online, the kit is enabled and giveOn is
     * first-join, it is given again at once; in rules-accept mode the next rule acceptance gives
     * it instead.
     */
    CompletableFuture<Void> reset(UUID uuid) {
        return storage.resetKit(uuid).thenAccept(unused -> {
            Player online = Bukkit.getPlayer(uuid);
            if (online != null && online.isOnline()
                && settings.get().starterKit().enabled()) {
                String giveOn = settings.get().starterKit().giveOn();
                if (giveOn.equalsIgnoreCase("first-join")) {
                    giveIfEligible(online);
                }
            }
        });
    }

    /**
     * Returns false only when the player is offline. An empty item list counts as success but
     * sends no message.
     */
    private boolean grant(Player player) {
        if (!player.isOnline()) {
            return false;
        }
        StarterKitSettings config = settings.get().starterKit();
        List<StarterKitSettings.KitItem> items = config.items();
        if (items.isEmpty()) {
            return true;
        }
        // At most the first 27 configured items are used; with 30 configured, the last 3 are
        // ignored.
        int count = Math.min(items.size(), 27);
        for (int i = 0; i < count; i++) {
            StarterKitSettings.KitItem item = items.get(i);
            Material mat = Material.matchMaterial(item.material());
            // Unknown or air materials are skipped with a warning while the remaining items are
            // still given.
            if (mat == null || mat.isAir()) {
                plugin.getLogger().warning("Invalid starter kit material: " + item.material());
                continue;
            }
            // Clamps the amount to between 1 and 64 full stacks: 0 becomes 1; 5000 of a 64-stack
            // item becomes 4096; for a 16-stack item the cap is 1024.
            int amount = Math.max(1, Math.min(item.amount(), mat.getMaxStackSize() * 64));
            ItemStack stack = new ItemStack(mat, amount);
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                boolean changed = false;
                String language = messages.language(player);
                String fallbackLanguage = settings.get().defaultLanguage();
                // Name and lore are resolved from the player's language, then "*", then the
                // default language.
                String name = item.name(language, fallbackLanguage);
                List<String> loreLines = item.lore(language, fallbackLanguage);
                if (name != null && !name.isBlank()) {
                    // Italic is turned off explicitly so the configured text is not shown in the
                    // client's default italic for custom names and lore.
                    meta.displayName(MiniMessage.miniMessage().deserialize(name)
                        .decoration(TextDecoration.ITALIC, false));
                    changed = true;
                }
                if (!loreLines.isEmpty()) {
                    List<Component> lore = new ArrayList<>();
                    for (String line : loreLines) {
                        lore.add(MiniMessage.miniMessage().deserialize(line)
                            .decoration(TextDecoration.ITALIC, false));
                    }
                    meta.lore(lore);
                    changed = true;
                }
                // Meta is written back only when a name or lore was actually set.
                if (changed) {
                    stack.setItemMeta(meta);
                }
            }
            // addItem returns whatever did not fit; those stacks are dropped at the player's
            // location so nothing is lost.
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(stack);
            if (!overflow.isEmpty()) {
                for (ItemStack dropped : overflow.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), dropped);
                }
            }
        }
        // A single message is sent after all items, with the player's name as the "player"
        // placeholder.
        messages.send(player, config.messageKey(), Map.of("player", player.getName()));
        return true;
    }
}
