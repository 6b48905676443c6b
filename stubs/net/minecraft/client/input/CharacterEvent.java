// Stand-in for the game's typed-character event.
package net.minecraft.client.input;

/** One typed character. */
public record CharacterEvent(int codepoint) {
}
