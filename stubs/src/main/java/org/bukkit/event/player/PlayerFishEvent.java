// Stand-in for Bukkit's PlayerFishEvent (stubs/).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerFishEvent extends PlayerEvent {
    /**
     * Bukkit's State has more values than these three.
     */
    public enum State { FISHING, CAUGHT_FISH, FAILED_ATTEMPT }

    private final State state;

    public PlayerFishEvent(Player player, State state) { super(player); this.state = state; }
    public State getState() { return state; }
}
