// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    public enum Type { BALL_LARGE }

    private final Type type;
    private final List<Color> colors;

    private FireworkEffect(Type type, List<Color> colors) {
        this.type = type;
        this.colors = List.copyOf(colors);
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Type type = Type.BALL_LARGE;
        private final List<Color> colors = new ArrayList<>();

        Builder() {}

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder withColor(Color color) {
            colors.add(color);
            return this;
        }

        /**
         * Builds even with no colour, whereas Bukkit rejects an effect without any colour.
         */
        public FireworkEffect build() { return new FireworkEffect(type, colors); }
    }
}
