// Stand-in for the Paper server: a world with the blocks players placed; see README.
package net.velrirel.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Other entity types throw here, while Paper's World.spawn creates any spawnable entity class.
 */
final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        if (type != Firework.class) throw new UnsupportedOperationException("The stand-in spawns fireworks only");
        return type.cast(new StandInEntity.Rocket(server, location));
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return new StandInEntity.Dropped(server, location, item);
    }

    /**
     * Draws nothing, whereas Paper sends the particles to nearby players.
     */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
    }

    Spot blockAt(int x, int y, int z) {
        return new Spot(this, x + "," + y + "," + z);
    }

    record Spot(StandInWorld world, String key) implements Block {
        @Override
        public Material getType() {
            return world.blocks.getOrDefault(key, Material.AIR);
        }

        void setType(Material type) {
            world.blocks.put(key, type);
        }
    }
}
