// Stand-in for the game's player profile reference; nothing is resolved here.
package net.minecraft.world.item.component;

import java.util.UUID;

/** A player profile known only by its UUID. */
public record ResolvableProfile(UUID id) {

    public static ResolvableProfile createUnresolved(UUID id) {
        return new ResolvableProfile(id);
    }
}
