// Stand-in for the Paper 1.21.1 API (only a parameter type here; the stand-in passes null); see README.
package org.bukkit.inventory;

public class MerchantRecipe {
    private MerchantRecipe() {}
}
