// Stand-in for the game's key event; the key codes are GLFW key codes, as in the game.
package net.minecraft.client.input;

/** A key press. */
public record KeyEvent(int key) {
}
