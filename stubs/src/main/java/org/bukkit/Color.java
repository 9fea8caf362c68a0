// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit;

public final class Color {
    public static final Color LIME = new Color(0x00FF00);

    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }
}
