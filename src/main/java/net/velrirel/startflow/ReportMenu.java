package net.velrirel.startflow;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Guide figures (players, started, completed, skipped, completions per step) in chat, a CSV file or a menu. */
final class ReportMenu implements Listener {
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    private static final List<Material> ICONS = List.of(Material.PLAYER_HEAD, Material.BOOK, Material.EMERALD, Material.GRAY_DYE);
    private final StartFlowPlugin plugin;
    private final Storage storage;
    private final Messages messages;
    private final GuideSettingsLoader settings;
    private final Tasks tasks;
    private final Consumer<Player> back;

    ReportMenu(StartFlowPlugin plugin, Storage storage, Messages messages, GuideSettingsLoader settings,
               Tasks tasks, Consumer<Player> back) {
        this.plugin = plugin;
        this.storage = storage;
        this.messages = messages;
        this.settings = settings;
        this.tasks = tasks;
        this.back = back;
    }

    void sendSummary(CommandSender sender) {
        storage.report().whenComplete((report, error) -> tasks.sender(sender, () -> {
            if (error != null) {
                messages.send(sender, "storage-error", Map.of());
                return;
            }
            messages.send(sender, "report-header", Map.of());
            figures(report).forEach((key, count) -> messages.send(sender, "report-" + key, Map.of("count", count)));
            for (Step step : settings.settings().steps()) {
                messages.send(sender, "report-step", stepValues(report, step), Map.of("name", messages.text(messages.language(sender), step.displayNameKey())));
            }
        }));
    }

    void exportCsv(CommandSender sender) {
        storage.report().thenApplyAsync(report -> {
            StringBuilder csv = new StringBuilder("figure,count\n");
            figures(report).forEach((key, count) -> csv.append(key).append(',').append(count).append('\n'));
            for (Step step : settings.settings().steps()) {
                csv.append("step:").append(step.id()).append(',').append(stepValues(report, step).get("count")).append('\n');
            }
            Path file = plugin.getDataFolder().toPath().resolve("reports/report-" + FILE_TIME.format(LocalDateTime.now()) + ".csv");
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, csv);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            return "plugins/StartFlow/reports/" + file.getFileName();
        }).whenComplete((path, error) -> tasks.sender(sender, () -> {
            if (error == null) messages.send(sender, "report-csv-saved", Map.of("path", path));
            else messages.send(sender, "report-csv-error", Map.of("error", Errors.concise(error)));
        }));
    }

    void open(Player player) {
        storage.report().whenComplete((report, error) -> tasks.player(player, () -> {
            if (error != null) {
                messages.send(player, "storage-error", Map.of());
                return;
            }
            Holder holder = new Holder();
            Inventory inventory = Bukkit.createInventory(holder, 45, messages.message(player, "report-menu-title", Map.of()));
            holder.inventory = inventory;
            int i = 0;
            for (Map.Entry<String, String> figure : figures(report).entrySet()) {
                inventory.setItem(10 + 2 * i, GuideMenuView.item(ICONS.get(i++),
                    messages.message(player, "report-" + figure.getKey(), Map.of("count", figure.getValue())), List.of()));
            }
            List<Step> steps = settings.settings().steps();
            for (i = 0; i < steps.size() && i < 9; i++) {
                Step step = steps.get(i);
                inventory.setItem(18 + i, GuideMenuView.item(step.icon(), messages.message(player, "report-step",
                    stepValues(report, step), Map.of("name", messages.text(player, step.displayNameKey()))), List.of()));
            }
            inventory.setItem(36, GuideMenuView.item(Material.ARROW, messages.message(player, "menu-back", Map.of()), List.of()));
            inventory.setItem(44, GuideMenuView.item(Material.BARRIER, messages.message(player, "menu-close", Map.of()), List.of()));
            player.openInventory(inventory);
        }));
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof Holder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (event.getRawSlot() == 36) tasks.player(player, () -> back.accept(player));
        else if (event.getRawSlot() == 44) player.closeInventory();
    }

    @EventHandler
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Holder) event.setCancelled(true);
    }

    /** Players, started, completed and skipped, in that order. */
    private static Map<String, String> figures(Storage.Report report) {
        Map<String, String> figures = new LinkedHashMap<>();
        figures.put("players", String.valueOf(report.players()));
        figures.put("started", String.valueOf(report.started()));
        figures.put("completed", String.valueOf(report.completed()));
        figures.put("skipped", String.valueOf(report.skipped()));
        return figures;
    }

    private static Map<String, String> stepValues(Storage.Report report, Step step) {
        return Map.of("step", step.id(), "count", String.valueOf(report.stepCompletions().getOrDefault(step.id(), 0)));
    }

    private static final class Holder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
