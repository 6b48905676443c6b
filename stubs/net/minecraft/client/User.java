// Stand-in for the game's signed-in user; no Minecraft session is checked here.
package net.minecraft.client;

import java.util.UUID;

/** The player the game runs as. */
public record User(String getName, UUID getProfileId) {
}
