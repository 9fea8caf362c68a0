/*
 * Decides per player whether the last 30-second window counts as active playtime. Move, interact,
 * chat and command events update a session that exists only between register and unregister;
 * events for players without a session are ignored. PlayTime's tick calls checkAndResetActive,
 * which judges the window and clears its counters for the next one.
 */
package net.velrirel.startflow;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Tracks whether a player should be credited playtime.
 */
final class PlayTimeActivity implements Listener {

    /**
     * Total distance that must be walked within one window, together with a camera rotation, to
     * count as walking.
     */
    private static final double MIN_DISTANCE = 3.0D;

    /**
     * Single moves longer than this, such as teleports, add no distance and do not refresh the
     * last action time.
     */
    private static final double MAX_STEP = 5.0D;

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    void register(UUID uuid) {
        sessions.put(uuid, new Session(System.currentTimeMillis()));
    }

    void unregister(UUID uuid) {
        sessions.remove(uuid);
    }

    boolean checkAndResetActive(UUID uuid, int afkAfterSeconds) {
        Session session = sessions.get(uuid);
        if (session == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Example: with afkAfterSeconds 120, the last counted move or action must be at most
        // 120000 ms old. Rotation alone never refreshes this time.
        boolean withinAfkLimit = (now - session.lastValidActionTime) <= (afkAfterSeconds * 1000L);
        boolean walked = session.distance >= MIN_DISTANCE && session.rotated;
        // Any interact, chat or command counts; otherwise at least 3 blocks of walking plus a
        // rotation are needed. Example: 4 blocks walked while turning counts.
        boolean active = withinAfkLimit && (session.acted || walked);
        // Counters are cleared even when the window is judged inactive, so activity never carries
        // over into the next window.
        session.distance = 0.0;
        session.rotated = false;
        session.acted = false;
        return active;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        double moved = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Turns of 1 degree or less in yaw and pitch are ignored.
        boolean rotationChanged = Math.abs(to.getYaw() - from.getYaw()) > 1.0F
                || Math.abs(to.getPitch() - from.getPitch()) > 1.0F;
        Session session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null) {
            return;
        }
        // Pure rotations (moved is 0) and jumps over MAX_STEP add no distance and keep the old
        // action time.
        if (moved > 0.0D && moved <= MAX_STEP) {
            session.distance += moved;
            session.lastValidActionTime = System.currentTimeMillis();
        }
        if (rotationChanged) {
            session.rotated = true;
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        recordAction(event.getPlayer().getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        recordAction(event.getPlayer().getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        recordAction(event.getPlayer().getUniqueId());
    }

    private void recordAction(UUID uuid) {
        Session session = sessions.get(uuid);
        if (session != null) {
            session.acted = true;
            session.lastValidActionTime = System.currentTimeMillis();
        }
    }

    /**
     * Fields are volatile because events, including asynchronous chat, and the tick task run on
     * different threads.
     */
    private static final class Session {

        private volatile long lastValidActionTime;

        private volatile double distance;

        private volatile boolean rotated;

        private volatile boolean acted;

        private Session(long now) {
            this.lastValidActionTime = now;
            this.distance = 0.0D;
            this.rotated = false;
            this.acted = false;
        }
    }
}
