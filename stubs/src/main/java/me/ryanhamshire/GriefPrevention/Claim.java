// Stand-in for GriefPrevention (me.ryanhamshire.GriefPrevention.Claim); see README.
package me.ryanhamshire.GriefPrevention;

public class Claim {
}
