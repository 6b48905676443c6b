// Stand-in for the game's player face drawing: there are no skins here, so a plain square.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.component.ResolvableProfile;

/** Draws a player's face. */
public final class PlayerFaceExtractor {

    private PlayerFaceExtractor() {
    }

    /** A square in a colour taken from the UUID, so that players can be told apart. */
    public static void extractRenderState(GuiGraphicsExtractor g, ResolvableProfile profile, int x, int y, int size) {
        g.fill(x, y, x + size, y + size, 0xFF404040 | (profile.id().hashCode() & 0x7F7F7F));
    }
}
