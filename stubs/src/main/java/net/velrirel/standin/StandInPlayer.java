// Stand-in for the Paper server: an online player that prints what it is shown; see README.
package net.velrirel.standin;

import static net.velrirel.standin.StandInServer.plain;

import java.util.Locale;
import java.util.stream.Collectors;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

final class StandInPlayer extends StandInEntity implements Player {
    private final StandInServer server;
    private final String name;
    private final Locale locale;
    private final boolean playedBefore;
    private final StandInInventory.Own inventory = new StandInInventory.Own(this);
    private volatile StandInInventory.View view;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, Locale locale, boolean playedBefore, Location spawn) {
        super(server, StandInServer.offlineId(name), spawn);
        this.server = server;
        this.name = name;
        this.locale = locale;
        this.playedBefore = playedBefore;
    }

    @Override
    boolean valid() {
        return online;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return this;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permitted(permission, server.isOp(name));
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound: " + sound);
    }

    @Override
    public void sendMessage(Component message) {
        String command = runCommand(message);
        show("chat: " + plain(message) + (command == null ? "" : " {click: " + command + "}"));
    }

    private static String runCommand(Component component) {
        ClickEvent click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) return click.value();
        for (Component child : component.children()) {
            String command = runCommand(child);
            if (command != null) return command;
        }
        return null;
    }

    @Override
    public void showTitle(Title title) {
        show("title: " + plain(title.title()) + " | " + plain(title.subtitle()));
    }

    @Override
    public void openBook(Book book) {
        show("book: " + book.pages().stream().map(StandInServer::plain).collect(Collectors.joining(" // ")));
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        StandInInventory.View opened = new StandInInventory.View((StandInInventory) inventory, this);
        if (server.call(new InventoryOpenEvent(opened)).isCancelled()) return null;
        view = opened;
        show("inventory: " + plain(opened.top().title) + " (" + inventory.getSize() + ")");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) show("  slot " + slot + ": " + describe(item));
        }
        return opened;
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String text = item.getType() + " x" + item.getAmount();
        if (meta != null && meta.displayName() != null) text += " \"" + plain(meta.displayName()) + "\"";
        if (meta != null && meta.lore() != null && !meta.lore().isEmpty()) {
            text += " [" + meta.lore().stream().map(StandInServer::plain).collect(Collectors.joining(" | ")) + "]";
        }
        return text;
    }

    @Override
    public void closeInventory() {
        StandInInventory.View closing = view;
        if (closing == null) return;
        view = null;
        show("inventory closed");
        server.call(new InventoryCloseEvent(closing));
    }

    /**
     * Fires only a left-click pickup event and moves no items, whereas Paper carries out the click
     * when the event is not cancelled.
     */
    void click(int rawSlot) {
        if (view == null) throw new IllegalArgumentException(name + " has no open inventory");
        InventoryType.SlotType type = rawSlot < 0 ? InventoryType.SlotType.OUTSIDE : InventoryType.SlotType.CONTAINER;
        server.call(new InventoryClickEvent(view, type, rawSlot, ClickType.LEFT, InventoryAction.PICKUP_ALL));
    }

    void show(String text) {
        server.show(name, text);
    }
}
