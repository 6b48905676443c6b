/*
 * Drives the client through a Launcher built fresh for each test, feeding it key codes and frames
 * and reading back the open screen and the rendered image. The tests check that the menu opens and
 * closes by key and that clicking sidebar labels switches pages. They also check that a pushed
 * toast is drawn while the menu is open and that the festive drawing follows the GUI design
 * setting.
 */
package de.melnetra;

import static de.melnetra.UiDriver.click;
import static de.melnetra.UiDriver.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.gui.screens.MenuScreen;
import de.melnetra.notification.NotificationType;

import java.awt.image.BufferedImage;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/**
 * The client's start as the launcher runs it: the menu, its pages, the toasts and the festive look.
 */
class MenuTest {

    private Launcher launcher;

    @BeforeEach
    void start() throws Exception {
        launcher = new Launcher("Alex", UUID.randomUUID());
    }

    @Test
    void menuKeyOpensTheMenuWhosePagesSwitchAndEscapeClosesIt() throws Exception {
        // Pressing 346 must leave no screen open; 344 below opens the menu.
        launcher.run("key 346");
        assertNull(Minecraft.getInstance().screen);
        launcher.run("key 344");
        assertInstanceOf(MenuScreen.class, Minecraft.getInstance().screen);
        // Only the Settings page shows the GUI Scale label, so its presence tells which page is
        // open.
        assertFalse(shows(launcher, "GUI Scale"));
        click(launcher, "Settings");
        assertTrue(shows(launcher, "GUI Scale"));
        click(launcher, "Friends");
        assertFalse(shows(launcher, "GUI Scale"));
        // Escape closes the menu from whichever page was reached last.
        launcher.run("key 256");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void pushedNotificationIsDrawnOverTheMenu() throws Exception {
        launcher.run("key 344");
        MelneTra.get().notifications().push("Friends", "Steve is now your friend", NotificationType.SUCCESS);
        assertTrue(shows(launcher, "Steve is now your friend"));
    }

    @Test
    void festiveEffectsShowOnlyWhileTheThemeIsActive() throws Exception {
        launcher.run("key 344");
        MelneTra.get().settings().guiDesign.set("Christmas");
        // A frame is rendered after each change, so image() reflects the new design.
        launcher.frame();
        BufferedImage festive = launcher.image();
        // The hat's red, the snow cap's white and the lights' wire are drawn opaque.
        int[] colours = {0xFFD62B3A, 0xFFF4F7FF, 0xFF1F5A35};
        for (int colour : colours) assertTrue(count(festive, colour) > 0, Integer.toHexString(colour));
        MelneTra.get().settings().guiDesign.set("Standard");
        launcher.frame();
        for (int colour : colours) assertEquals(0, count(launcher.image(), colour), Integer.toHexString(colour));
    }

    private static int count(BufferedImage image, int colour) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // getRGB returns ARGB, so only pixels that match exactly, alpha included, are
                // counted, and any blended pixel is missed.
                if (image.getRGB(x, y) == colour) n++;
            }
        }
        return n;
    }
}
