/*
 * Opens a fresh Launcher before each test, presses key 344 and clicks Settings. Each test then
 * changes settings either directly or by clicking and typing on the page, and reads the results
 * from the settings object that MelneTra.get() returns.
 */
package de.melnetra.settings;

import static de.melnetra.UiDriver.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.gui.Christmas;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/**
 * The setting rules, and the Settings page changing them.
 */
class SettingsTest {

    private Launcher launcher;
    private ClientSettings settings;

    @BeforeEach
    void openSettings() throws Exception {
        launcher = new Launcher("Steve", UUID.randomUUID());
        settings = MelneTra.get().settings();
        launcher.run("key 344");
        click(launcher, "Settings");
    }

    @Test
    void numberStaysInRangeOnItsSteps() {
        // The range is 0.6 to 1.5 in steps of 0.05: 9.0 is clamped to 1.5, 0.0 to 0.6, and 1.07
        // lands on the step 1.05.
        settings.guiScale.set(9.0);
        assertEquals(1.5, settings.guiScale.get());
        settings.guiScale.set(0.0);
        assertEquals(0.6, settings.guiScale.get());
        settings.guiScale.set(1.07);
        assertEquals(1.05, settings.guiScale.get());
    }

    @Test
    void modeTakesOnlyItsModes() {
        // A name that is not one of the modes leaves the value at Auto.
        settings.guiDesign.set("Winter");
        assertEquals("Auto", settings.guiDesign.get());
    }

    @Test
    void guiDesignOnThePageSwitchesTheThemeAndAccent() throws Exception {
        // Each click on the label that begins with the current mode moves the mode one step: Auto
        // to Standard, then Standard to the Christmas design with its own accent.
        click(launcher, "\u2039 Auto");
        assertEquals("Standard", settings.guiDesign.get());
        assertFalse(Christmas.active());
        assertEquals(0xFF8B5CF6, settings.accent());
        click(launcher, "\u2039 Standard");
        assertTrue(Christmas.active());
        assertEquals(Christmas.ACCENT, settings.accent());
    }

    @Test
    void onlyAValidColourEntryChangesTheAccent() throws Exception {
        click(launcher, "#8B5CF6");
        // zz1234 is not a colour, so Enter leaves the accent as it was.
        launcher.run("type zz1234");
        launcher.run("key 257");
        assertEquals(0xFF8B5CF6, settings.accentColor.getColor());
        click(launcher, "#8B5CF6");
        // Seven deletes clear the seven characters of #8B5CF6 before the new value is typed.
        for (int i = 0; i < 7; i++) launcher.run("key 259");
        launcher.run("type #112233");
        launcher.run("key 257");
        assertEquals(0xFF112233, settings.accentColor.getColor());
    }
}
