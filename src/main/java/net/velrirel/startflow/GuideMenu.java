/*
 * Opens the per-player guide inventory and reacts to clicks in it. open loads progress
 * asynchronously, then on the player's task either reports an error or skipped state or builds a
 * GuideMenuView from the current settings. The listeners recognise that view by its inventory
 * holder and block item movement in its 45 top slots. Two per-player timestamp maps, cleared on
 * quit, throttle step clicks and make skipping need two clicks.
 */
package net.velrirel.startflow;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class GuideMenu implements Listener {
    private final StartFlowPlugin plugin;
    private final ProgressService progress;
    private final Messages messages;
    private final Supplier<GuideSettings> settings;
    private final Tasks tasks;
    /**
     * Time in milliseconds of each player's last accepted step click, used for the 1500 ms
     * throttle.
     */
    private final Map<UUID, Long> stepClicks = new ConcurrentHashMap<>();
    /**
     * Time of each player's last skip click, used for the 5000 ms confirmation window.
     */
    private final Map<UUID, Long> skipConfirmations = new ConcurrentHashMap<>();

    GuideMenu(StartFlowPlugin plugin, ProgressService progress, Messages messages,
              Supplier<GuideSettings> settings, Tasks tasks) {
        this.plugin = plugin;
        this.progress = progress;
        this.messages = messages;
        this.settings = settings;
        this.tasks = tasks;
    }

    void open(Player player) {
        progress.getProgress(player.getUniqueId()).whenComplete((value, error) -> tasks.player(player, () -> {
            if (error != null) {
                messages.send(player, "storage-error", Map.of());
                return;
            }
            if (value.skipped()) {
                messages.send(player, "guide-skipped", Map.of());
                return;
            }
            open(player, value);
        }));
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof GuideMenuView view)) return;
        // The click is cancelled before any other check, so clicks in the player's own inventory
        // are blocked while the guide is on top.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)
                || !view.player().equals(player.getUniqueId())
                || event.getRawSlot() < 0 || event.getRawSlot() >= 45) return;
        // Raw slot 36 skips and 44 closes, while 4 and 40 do nothing; any other slot is looked up
        // as a step.
        if (event.getRawSlot() == 36) {
            skip(player);
            return;
        }
        if (event.getRawSlot() == 44) {
            player.closeInventory();
            return;
        }
        if (event.getRawSlot() == 4 || event.getRawSlot() == 40) return;
        Step step = view.stepAt(event.getRawSlot());
        if (step == null) return;
        long now = System.currentTimeMillis();
        Long last = stepClicks.get(player.getUniqueId());
        // The timestamp is updated only for accepted clicks; with an accepted click at 10000, a
        // click at 11000 is ignored and one at 11600 is accepted.
        if (last != null && now - last < 1500) return;
        stepClicks.put(player.getUniqueId(), now);
        messages.send(player, "menu-step-description", Map.of(
            "step", messages.text(player, step.displayNameKey()),
            "description", messages.text(player, step.descriptionKey())));
        if (settings.get().effects()) {
            if (view.isCurrent(step)) player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7F, 1.6F);
            else player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6F, 1.0F);
        }
    }

    @EventHandler
    public void drag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof GuideMenuView)) return;
        // A drag is cancelled if any of its raw slots lies in the top inventory.
        for (int slot : event.getRawSlots()) {
            if (slot < 45) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        stepClicks.remove(uuid);
        skipConfirmations.remove(uuid);
    }

    private void open(Player player, ProgressService.Progress progress) {
        GuideSettings current = settings.get();
        GuideMenuView view = new GuideMenuView(player.getUniqueId());
        view.build(player, current, progress, messages);
        player.openInventory(view.getInventory());
        if (current.effects()) player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.7F, 1.0F);
    }

    private void skip(Player player) {
        long now = System.currentTimeMillis();
        Long previous = skipConfirmations.put(player.getUniqueId(), now);
        // Each click overwrites the stored time; a first click, or one more than 5000 ms after the
        // previous, only asks for confirmation. Clicks at 0 and 3000 skip, while clicks at 0 and
        // 6000 ask again.
        if (previous == null || now - previous > 5_000) {
            messages.send(player, "menu-skip-confirm", Map.of());
            return;
        }
        // Cleared so that a further click after the skip starts a new confirmation.
        skipConfirmations.remove(player.getUniqueId());
        progress.skip(player.getUniqueId()).whenComplete((unused, error) -> tasks.player(player, () -> {
            messages.send(player, error == null ? "guide-skip-success" : "storage-error", Map.of());
            if (error == null) player.closeInventory();
        }));
    }
}
