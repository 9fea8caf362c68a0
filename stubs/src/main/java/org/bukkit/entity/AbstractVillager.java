// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.entity;

public interface AbstractVillager extends LivingEntity {
}
