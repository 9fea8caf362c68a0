// Stand-in for the Paper 1.21.1 API (never fired by the stand-in server); see README.
package org.bukkit.event.vehicle;

import org.bukkit.Location;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

public class VehicleMoveEvent extends Event {
    private VehicleMoveEvent() {}

    /**
     * Both getters give null here; Bukkit returns the vehicle and its new location.
     */
    public Vehicle getVehicle() { return null; }

    public Location getTo() { return null; }
}
