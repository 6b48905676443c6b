// Stand-in for the game's key event; the key codes are the ones the mod uses (USB HID usage ids).
package net.minecraft.client.input;

/** A key press. */
public record KeyEvent(int key) {
}
