// Stand-in for the Paper server: entities (players, dropped items, fireworks); see README.
package net.velrirel.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.projectiles.ProjectileSource;

abstract class StandInEntity implements Entity {
    private final UUID uuid;
    private final EntityScheduler scheduler;
    private volatile Location location;

    StandInEntity(StandInServer server, UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location.clone();
        scheduler = server.ticks.entity(this);
    }

    boolean valid() {
        return true;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always succeeds without any teleport event, unlike Paper.
     */
    @Override
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    @Override
    public List<Entity> getPassengers() {
        return List.of();
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Class name here, not the entity's real name.
     */
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Always false here; Paper checks permissions and op status.
     */
    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    static final class Dropped extends StandInEntity implements Item {
        private final ItemStack stack;

        Dropped(StandInServer server, Location location, ItemStack stack) {
            super(server, UUID.randomUUID(), location);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack;
        }
    }

    static final class Rocket extends StandInEntity implements Firework {
        private FireworkMeta meta = (FireworkMeta) new ItemStack(Material.FIREWORK_ROCKET).getItemMeta();

        Rocket(StandInServer server, Location location) {
            super(server, UUID.randomUUID(), location);
        }

        @Override
        public FireworkMeta getFireworkMeta() {
            return meta;
        }

        @Override
        public void setFireworkMeta(FireworkMeta meta) {
            this.meta = meta;
        }

        @Override
        public ProjectileSource getShooter() {
            return null;
        }
    }
}
