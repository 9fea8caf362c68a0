/*
 * Keeps players who have not accepted the server rules near where they joined and, when
 * restriction is on, cancels most of their actions until they accept. An asynchronous storage
 * lookup runs on join, or through load for players already online. It fills acceptedCache only
 * while a per-player generation counter still matches, so stale lookups are dropped. Guarded event
 * handlers ask isRestricted, cancel the event and call the throttled remind. showRules builds a
 * paged book ending in the accept command. accept stores acceptance before updating the cache and
 * granting kit, rewards and feedback. All four maps are keyed by player UUID and cleared on quit.
 */
package net.velrirel.startflow;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;

final class RulesGate implements Listener {

    private final StartFlowPlugin plugin;
    private final Storage storage;
    private final Messages messages;
    private final StarterKit starterKit;
    private final Supplier<GuideSettings> settings;
    private final Tasks tasks;
    /**
     * Last known acceptance per player; a missing entry, as while the join lookup is still
     * running, counts as not accepted.
     */
    private final Map<UUID, Boolean> acceptedCache = new ConcurrentHashMap<>();
    /**
     * Generation of the newest lookup or reset per player; a lookup result is cached only if its
     * captured generation still equals this value.
     */
    private final Map<UUID, Long> cacheGenerations = new ConcurrentHashMap<>();
    /**
     * Anchor each restricted player is pulled back to; set on join, set again by reset for online
     * players, and dropped once the rules are accepted.
     */
    private final Map<UUID, Location> joinLocations = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of the last reminder sent to each player, read by remind for its
     * 10-second throttle.
     */
    private final Map<UUID, Long> lastReminderTimes = new ConcurrentHashMap<>();

    RulesGate(StartFlowPlugin plugin, Storage storage, Messages messages,
              StarterKit starterKit, Supplier<GuideSettings> settings, Tasks tasks) {
        this.plugin = plugin;
        this.storage = storage;
        this.messages = messages;
        this.starterKit = starterKit;
        this.settings = settings;
        this.tasks = tasks;
    }

    /**
     * Captures a fresh generation before the lookup so that only the newest result for this player
     * reaches the cache.
     */
    void load(UUID playerId) {
        long generation = cacheGeneration(playerId);
        storage.hasAcceptedRules(playerId).thenAccept(accepted ->
            storeLoadedAcceptance(playerId, generation, accepted));
    }

    /**
     * With rules disabled everyone counts as accepted; otherwise only a cached true does, so a
     * player whose lookup has not finished is treated as not accepted.
     */
    boolean isAccepted(UUID playerId) {
        if (!settings.get().rules().enabled()) return true;
        Boolean cached = acceptedCache.get(playerId);
        return cached != null && cached;
    }

    /**
     * A null player, as for damage not caused by a player, is never restricted; restriction needs
     * both the enabled and restrict settings on.
     */
    private boolean isRestricted(Player player) {
        if (player == null) return false;
        return settings.get().rules().enabled() 
            && settings.get().rules().restrict()
            && !isAccepted(player.getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        // Recorded before the lookup so the movement fence already has an anchor while acceptance
        // is still unknown.
        joinLocations.put(playerId, player.getLocation());
        long generation = cacheGeneration(playerId);
        storage.hasAcceptedRules(playerId).thenAccept(accepted -> {
            // A stale result, from a later reset or a quit that removed the generation, is neither
            // cached nor acted on.
            if (!storeLoadedAcceptance(playerId, generation, accepted)) return;
            if (!accepted && settings.get().rules().enabled()) {
                // The callback checks again because the player may have left or accepted by
                // command during the delay.
                tasks.playerLater(player, () -> {
                    if (player.isOnline() && !isAccepted(playerId)) showRules(player);
                }, 140); // 7 seconds
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // Removing the generation turns any lookup still in flight for this player into a no-op in
        // storeLoadedAcceptance.
        cacheGenerations.remove(playerId);
        acceptedCache.remove(playerId);
        joinLocations.remove(playerId);
        lastReminderTimes.remove(playerId);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!isRestricted(player)) return;
        // A player with no recorded anchor is anchored where they stand now.
        Location joinLoc = joinLocations.computeIfAbsent(player.getUniqueId(), k -> player.getLocation());
        Location to = event.getTo();
        if (to == null) return;
        // Worlds are compared first because distanceSquared cannot measure across worlds; 9.0 is 3
        // squared, so a move landing 4 blocks from the anchor (16 > 9) is redirected to the
        // anchor.
        if (!to.getWorld().equals(joinLoc.getWorld()) || to.distanceSquared(joinLoc) > 9.0) {
            event.setTo(joinLoc);
            remind(player);
        }
    }

    @EventHandler public void onBreak(BlockBreakEvent e) {
        if (isRestricted(e.getPlayer())) { e.setCancelled(true); remind(e.getPlayer()); }
    }
    @EventHandler public void onPlace(BlockPlaceEvent e) {
        if (isRestricted(e.getPlayer())) { e.setCancelled(true); remind(e.getPlayer()); }
    }
    @EventHandler public void onInteract(PlayerInteractEvent e) {
        if (isRestricted(e.getPlayer())) { e.setCancelled(true); remind(e.getPlayer()); }
    }
    @EventHandler public void onInteractEntity(PlayerInteractEntityEvent e) {
        if (isRestricted(e.getPlayer())) { e.setCancelled(true); remind(e.getPlayer()); }
    }
    @EventHandler public void onInteractAtEntity(PlayerInteractAtEntityEvent e) {
        if (isRestricted(e.getPlayer())) { e.setCancelled(true); remind(e.getPlayer()); }
    }
    
    @EventHandler 
    public void onDamage(EntityDamageByEntityEvent event) {
        Player attacker = null;
        // Direct hits and projectiles shot by a player both count; any other damager leaves
        // attacker null and the hit goes through.
        if (event.getDamager() instanceof Player p) {
            attacker = p;
        } else if (event.getDamager() instanceof Projectile proj && proj.getShooter() instanceof Player p) {
            attacker = p;
        }
        if (isRestricted(attacker)) {
            event.setCancelled(true);
            remind(attacker);
        }
    }

    @EventHandler public void onDrop(PlayerDropItemEvent e) {
        if (isRestricted(e.getPlayer())) { e.setCancelled(true); remind(e.getPlayer()); }
    }
    @EventHandler public void onPickup(EntityPickupItemEvent e) {
        if (e.getEntity() instanceof Player p && isRestricted(p)) { e.setCancelled(true); remind(p); }
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (isRestricted(player)) {
            // Restricted players may still open the guide menu so they can read and accept the
            // rules; any other inventory is refused.
            if (!(event.getView().getTopInventory().getHolder() instanceof GuideMenuView)) {
                event.setCancelled(true);
                remind(player);
            }
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (isRestricted(player)) {
            if (event.getView().getTopInventory().getHolder() instanceof GuideMenuView) {
                // Inside the guide menu a click passes only if it is outside the player's own
                // inventory and on raw slot 0 to 44; anything else is cancelled.
                if (event.getClickedInventory() == player.getInventory() || event.getRawSlot() >= 45) {
                    event.setCancelled(true);
                    remind(player);
                }
            } else {
                event.setCancelled(true);
                remind(player);
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        // Drags are cancelled in every inventory, the guide menu included.
        if (e.getWhoClicked() instanceof Player p && isRestricted(p)) {
            e.setCancelled(true);
            remind(p);
        }
    }
    @EventHandler public void onVehicleEnter(VehicleEnterEvent e) {
        if (e.getEntered() instanceof Player p && isRestricted(p)) { e.setCancelled(true); remind(p); }
    }
    @EventHandler public void onVehicleMove(VehicleMoveEvent event) {
        // Settings are checked here directly because the event has no single player; only the
        // first unaccepted player passenger is handled, then the loop stops.
        if (!settings.get().rules().enabled() || !settings.get().rules().restrict()) return;
        for (Entity passenger : event.getVehicle().getPassengers()) {
            if (passenger instanceof Player player && !isAccepted(player.getUniqueId())) {
                Location joinLoc = joinLocations.computeIfAbsent(player.getUniqueId(), k -> player.getLocation());
                Location to = event.getTo();
                if (!to.getWorld().equals(joinLoc.getWorld()) || to.distanceSquared(joinLoc) > 9.0) {
                    // The vehicle itself is moved back to that passenger's anchor, using the same
                    // 3-block radius as onMove.
                    event.getVehicle().teleport(joinLoc);
                    remind(player);
                }
                break;
            }
        }
    }
    @EventHandler public void onChat(AsyncChatEvent e) {
        // Chat can arrive off the main thread; isRestricted reads only concurrent maps, and remind
        // hands its message to tasks.player.
        if (isRestricted(e.getPlayer())) { e.setCancelled(true); remind(e.getPlayer()); }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!isRestricted(player)) return;
        // Normalises the text so "/Rules  now" reduces to "rules"; only the listed names pass, so
        // a restricted player can still open the guide and accept, while any other command, an
        // empty one included, is cancelled.
        String raw = event.getMessage().trim().toLowerCase(Locale.ROOT);
        if (raw.startsWith("/")) raw = raw.substring(1);
        String cmd = raw.split("\\s+")[0];
        if (cmd.equals("rehber") || cmd.equals("guide") || cmd.equals("basla")
            || cmd.equals("rules") || cmd.equals("kurallar")) {
            return;
        }
        event.setCancelled(true);
        remind(player);
    }

    private void remind(Player player) {
        long now = System.currentTimeMillis();
        Long last = lastReminderTimes.get(player.getUniqueId());
        // One reminder per 10 seconds per player: after one at 0 ms, an event at 4000 ms sends
        // nothing and the next can go out at 10000 ms.
        if (last != null && now - last < 10000L) return;
        lastReminderTimes.put(player.getUniqueId(), now);
        tasks.player(player, () -> messages.send(player, "rules-restricted-reminder", Map.of()));
    }

    void showRules(Player player) {
        if (!player.isOnline()) return;
        RulesSettings config = settings.get().rules();
        List<Component> pages = new ArrayList<>();
        // Splits at the first newline only: the first part becomes the bold title, the rest an
        // optional gray subtitle.
        String[] header = plain(messages.text(player, "rules-header")).split("\n", 2);
        Component page = Component.text(header[0], NamedTextColor.DARK_RED, TextDecoration.BOLD).append(Component.newline());
        // used counts estimated book lines on the current page and is checked against
        // BOOK_PAGE_LINES.
        int used = bookLines(header[0]);
        if (header.length > 1 && !header[1].isBlank()) {
            page = page.append(Component.text(header[1].strip(), NamedTextColor.DARK_GRAY)).append(Component.newline());
            used += bookLines(header[1]);
        }
        page = page.append(Component.text("▬▬▬▬▬▬▬▬▬▬▬", NamedTextColor.GOLD)).append(Component.newline()).append(Component.newline());
        // Two lines: the divider and the blank line after it.
        used += 2;
        // Rule text comes from the player's language list, else the shared lines, and if the
        // chosen list is empty from messages looked up by key.
        List<String> texts = config.linesByLanguage().get(messages.language(player));
        if (texts == null) texts = config.lines();
        if (texts.isEmpty()) texts = config.linesKeys().stream().map(key -> messages.text(player, key)).toList();
        for (String text : texts) {
            String line = plain(text);
            // Each rule takes its wrapped lines plus one blank line: a 45-character rule needs (45
            // + 18) / 19 = 3 lines, 4 in all, and with 12 lines used 16 > 14 starts a new page
            // first.
            int needed = bookLines(line) + 1;
            if (used + needed > BOOK_PAGE_LINES) { pages.add(page); page = Component.empty(); used = 0; }
            page = page.append(ruleLine(line)).append(Component.newline()).append(Component.newline());
            used += needed;
        }
        // Keeps three lines free for the closing text, moving it to a fresh page otherwise.
        if (used + 3 > BOOK_PAGE_LINES) { pages.add(page); page = Component.empty(); }
        boolean accepted = isAccepted(player.getUniqueId());
        // Only a player not yet accepted gets the clickable prompt that runs the accept command;
        // an accepted player sees a plain note.
        Component ending = accepted
            ? Component.text(plain(messages.text(player, "rules-already-accepted")), NamedTextColor.DARK_GREEN)
            : Component.text(plain(messages.text(player, "rules-accept-prompt")), NamedTextColor.DARK_GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/rehber kurallar kabul"));
        pages.add(page.append(ending));
        player.openBook(Book.book(Component.text("StartFlow"), Component.text("StartFlow"), pages));
    }

    /**
     * Matches a leading number with "." or ")": "3) Be kind" gives "3)" as group 1 and "Be kind"
     * as group 2; DOTALL lets the body span newlines.
     */
    private static final Pattern NUMBERED_RULE = Pattern.compile("^(\\d+[.)])\\s*(.*)$", Pattern.DOTALL);
    private static final int BOOK_PAGE_LINES = 14, BOOK_LINE_CHARS = 19;
    /**
     * Ceiling of the stripped length over 19, at least 1: an empty line counts 1, 19 characters 1,
     * 20 characters 2.
     */
    private int bookLines(String text) { return Math.max(1, (text.strip().length() + BOOK_LINE_CHARS - 1) / BOOK_LINE_CHARS); }
    private Component ruleLine(String line) {
        Matcher matcher = NUMBERED_RULE.matcher(line);
        // Unnumbered lines are plain black; numbered ones get a bold dark red number.
        if (!matcher.matches()) return Component.text(line, NamedTextColor.BLACK);
        return Component.text(matcher.group(1) + " ", NamedTextColor.DARK_RED, TextDecoration.BOLD)
            .append(Component.text(matcher.group(2), NamedTextColor.BLACK));
    }
    private String plain(String text) {
        // Drops the <prefix> tag, parses MiniMessage and keeps only visible text, so line
        // estimates measure what the book shows.
        String raw = text.replace("<prefix>", "");
        return PlainTextComponentSerializer.plainText().serialize(MiniMessage.miniMessage().deserialize(raw)).strip();
    }

    void accept(Player player) {
        UUID playerId = player.getUniqueId();
        // An already accepted player only gets a notice; nothing is written or granted again.
        if (isAccepted(playerId)) { messages.send(player, "rules-already-accepted", Map.of()); return; }
        storage.acceptRules(playerId).thenAccept(saved -> {
            // The cache changes only after the storage write completes, so until then the player
            // stays restricted.
            acceptedCache.put(playerId, true);
            joinLocations.remove(playerId);
            starterKit.onRulesAccepted(player);
            // Reward commands run only when the claim for the "rules" key reports true.
            storage.claimReward(playerId, "rules").thenAccept(rewardGranted -> { if (rewardGranted) executeRewardCommands(player); });
            tasks.player(player, () -> {
                messages.send(player, "rules-accepted-message", Map.of("player", player.getName()));
                if (settings.get().effects()) {
                    Component title = messages.message(player, "rules-accepted-title", Map.of("player", player.getName()));
                    Component sub = messages.message(player, "rules-accepted-subtitle", Map.of("player", player.getName()));
                    // The title fades in over 200 ms, stays 2 s and fades out over 300 ms.
                    player.showTitle(Title.title(title, sub, Title.Times.times(Duration.ofMillis(200), Duration.ofSeconds(2), Duration.ofMillis(300))));
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
                }
            });
        });
    }

    /**
     * Advances the generation first so any lookup in flight discards its result, then clears the
     * cache so an online player is restricted again from where they stand. For an offline player
     * the generation entry is removed, leaving no cached state. Returns the storage reset future.
     */
    CompletableFuture<Void> reset(UUID playerId) {
        advanceCacheGeneration(playerId);
        acceptedCache.remove(playerId);
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) joinLocations.put(playerId, player.getLocation());
        else cacheGenerations.remove(playerId);
        return storage.resetRules(playerId);
    }

    /**
     * Advances the generation, starting at 1, and returns the new value for a lookup to capture.
     */
    private long cacheGeneration(UUID playerId) {
        return cacheGenerations.compute(playerId,
            (id, generation) -> generation == null ? 1L : generation + 1L);
    }

    private void advanceCacheGeneration(UUID playerId) {
        cacheGenerations.compute(playerId,
            (id, generation) -> generation == null ? 1L : generation + 1L);
    }

    /**
     * computeIfPresent makes the compare and the cache write one step for this key, so a reset or
     * quit cannot change the generation between them; an absent generation, as after quit, stores
     * nothing. Returns whether the value was cached.
     */
    private boolean storeLoadedAcceptance(UUID playerId, long generation, boolean accepted) {
        AtomicBoolean stored = new AtomicBoolean();
        cacheGenerations.computeIfPresent(playerId, (id, current) -> {
            if (current == generation) {
                acceptedCache.put(playerId, accepted);
                stored.set(true);
            }
            return current;
        });
        return stored.get();
    }

    /**
     * Runs each configured command as the console on the global scheduler; a failing command is
     * logged and the rest still run.
     */
    private void executeRewardCommands(Player player) {
        List<String> commands = settings.get().rules().acceptRewardCommands();
        if (commands == null || commands.isEmpty()) return;
        tasks.global(() -> {
            for (String command : commands) {
                // "/say hi <player>" for a player named Kit becomes "say hi Kit" once the leading
                // slash is dropped.
                String formatted = command.replace("<player>", player.getName()).replace("<uuid>", player.getUniqueId().toString());
                String cmd = formatted.startsWith("/") ? formatted.substring(1).trim() : formatted.trim();
                try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd); }
                catch (Exception error) { plugin.getLogger().warning("Rules reward command failed for " + player.getName() + ": " + command); }
            }
        });
    }
}
