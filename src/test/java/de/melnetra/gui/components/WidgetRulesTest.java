/*
 * Checks single widgets and helpers directly, without opening a page. The widgets are built, given
 * bounds and fed events or settings, and the test reads back their state and return values. A
 * Launcher is constructed once before all tests and not kept, so only what its construction sets
 * up is used.
 */
package de.melnetra.gui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.animations.Animation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/**
 * The widget rules the pages rest on.
 */
class WidgetRulesTest {

    @BeforeAll
    static void start() throws Exception {
        new Launcher("Steve", UUID.randomUUID());
    }

    @Test
    void textFieldTakesFocusCapsTextDeletesAndHandsOnEnter() {
        // The 3 caps the text: typing abcd below leaves abc.
        TextField field = new TextField("name", 3);
        List<String> entered = new ArrayList<>();
        field.onEnter(entered::add);
        // The bounds are needed for the click at 5, 5 to land inside the field.
        field.setBounds(0, 0, 100, 18);
        field.charTyped(new CharacterEvent('a'));
        assertEquals("", field.getText(), "no input without focus");
        // The click gives the field focus and reports itself as handled.
        assertTrue(field.mouseClicked(5, 5, 0));
        "abcd".codePoints().forEach(cp -> field.charTyped(new CharacterEvent(cp)));
        assertEquals("abc", field.getText());
        assertTrue(field.keyPressed(new KeyEvent(259)));
        assertEquals("ab", field.getText());
        // Key 257 hands the current text to onEnter; key 259 before it removed the last character.
        assertTrue(field.keyPressed(new KeyEvent(257)));
        assertEquals(List.of("ab"), entered);
        assertFalse(field.keyPressed(new KeyEvent(256)), "Escape is left to the page");
    }

    @Test
    void disabledButtonRunsNothing() {
        int[] runs = {0};
        Button button = new Button("Go", Button.Style.PRIMARY, () -> runs[0]++);
        button.setBounds(0, 0, 40, 15);
        button.setEnabled(false);
        // A disabled button neither runs its action nor reports the click as handled.
        assertFalse(button.mouseClicked(5, 5, 0));
        button.setEnabled(true);
        assertTrue(button.mouseClicked(5, 5, 0));
        assertEquals(1, runs[0]);
    }

    @Test
    void animationAtSpeedZeroJumpsToItsTarget() {
        // animationSpeed is a shared setting, so the test sets it back to 1.0 at the end.
        MelneTra.get().settings().animationSpeed.set(0.0);
        Animation animation = new Animation(0, 16);
        animation.setTarget(1);
        assertEquals(1f, animation.get());
        MelneTra.get().settings().animationSpeed.set(1.0);
    }

    @Test
    void trimCutsToTheWidthAndEndsWithAnEllipsis() {
        String text = "A rather long line of text for a narrow row";
        // The trimmed text, ellipsis included, must fit in 60 pixels, while text that already fits
        // comes back unchanged.
        String trimmed = RenderUtil.trim(text, 60);
        assertTrue(trimmed.endsWith("..."));
        assertTrue(RenderUtil.width(trimmed) <= 60);
        assertEquals("short", RenderUtil.trim("short", 60));
    }
}
