// Stand-in for GriefPrevention (me.ryanhamshire.GriefPrevention.PlayerData); see README.
package me.ryanhamshire.GriefPrevention;

import java.util.Vector;

public class PlayerData {
    private final Vector<Claim> claims = new Vector<>();

    public Vector<Claim> getClaims() {
        return claims;
    }
}
