package net.velrirel.startflow;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** The admin menu: configured steps with trigger and state, reload, report and close buttons. */
final class AdminMenu implements Listener {
    private static final int RELOAD = 38, REPORT = 40, CLOSE = 44;
    private final StartFlowPlugin plugin;
    private final Messages messages;
    private final GuideSettingsLoader settings;
    private ReportMenu reportMenu;

    AdminMenu(StartFlowPlugin plugin, ProgressService progress, Messages messages, GuideSettingsLoader settings,
              StepTriggers triggers, Tasks tasks) {
        this.plugin = plugin;
        this.messages = messages;
        this.settings = settings;
    }

    void setReportMenu(ReportMenu reportMenu) {
        this.reportMenu = reportMenu;
    }

    void open(Player player) {
        Holder holder = new Holder();
        Inventory inventory = Bukkit.createInventory(holder, 45, messages.message(player, "admin-menu-title", Map.of()));
        holder.inventory = inventory;
        List<Step> steps = settings.settings().steps();
        for (int i = 0; i < steps.size() && i < 9; i++) {
            Step step = steps.get(i);
            inventory.setItem(18 + i, GuideMenuView.item(step.icon(), GuideMenuView.mini(messages.text(player, step.displayNameKey())), List.of(
                messages.message(player, "admin-menu-step", Map.of("id", step.id(), "trigger", step.trigger().isEmpty() ? "-" : step.trigger())),
                messages.message(player, step.enabled() ? "admin-menu-enabled" : "admin-menu-disabled", Map.of()))));
        }
        inventory.setItem(4, GuideMenuView.item(Material.BOOK, messages.message(player, "admin-menu-info", Map.of(
            "version", plugin.getPluginMeta().getVersion(),
            "enabled", String.valueOf(settings.enabledStepIds().size()),
            "total", String.valueOf(steps.size()))), List.of()));
        inventory.setItem(RELOAD, button(player, Material.CLOCK, "admin-menu-reload"));
        inventory.setItem(REPORT, button(player, Material.PAPER, "admin-menu-report"));
        inventory.setItem(CLOSE, button(player, Material.BARRIER, "menu-close"));
        player.openInventory(inventory);
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof Holder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        switch (event.getRawSlot()) {
            case RELOAD -> {
                player.closeInventory();
                Bukkit.dispatchCommand(player, "startflow yenile");
            }
            case REPORT -> reportMenu.open(player);
            case CLOSE -> player.closeInventory();
            default -> { }
        }
    }

    @EventHandler
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Holder) event.setCancelled(true);
    }

    private ItemStack button(Player player, Material material, String key) {
        return GuideMenuView.item(material, messages.message(player, key, Map.of()), List.of());
    }

    private static final class Holder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
