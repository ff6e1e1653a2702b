// Stand-in for Bukkit's FireworkEffect (stubs/): an effect that is its own builder.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public class FireworkEffect {
    public enum Type { BALL, BALL_LARGE }

    private boolean flicker, trail;
    private Type type = Type.BALL;
    private final List<Color> colors = new ArrayList<>(), fades = new ArrayList<>();

    public static FireworkEffect builder() { return new FireworkEffect(); }
    public FireworkEffect flicker(boolean flicker) { this.flicker = flicker; return this; }
    public FireworkEffect trail(boolean trail) { this.trail = trail; return this; }
    public FireworkEffect with(Type type) { this.type = type; return this; }
    public FireworkEffect withColor(Color color) { colors.add(color); return this; }
    public FireworkEffect withFade(Color color) { fades.add(color); return this; }
    /**
     * Returns this without any check, whereas Bukkit's builder refuses to build an effect that has
     * no colour.
     */
    public FireworkEffect build() { return this; }

    @Override
    public String toString() { return type + " " + colors + " fading to " + fades + (flicker ? " flicker" : "") + (trail ? " trail" : ""); }
}
