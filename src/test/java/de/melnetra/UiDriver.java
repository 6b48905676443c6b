/*
 * Both lookups scan the texts recorded on the launcher's latest frame in drawing order and match
 * by prefix, so the first drawn match wins and an empty prefix matches any text.
 */
package de.melnetra;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import standin.Launcher;

/**
 * Finds texts on the launcher's last frame, so that tests click what a user would see.
 */
public final class UiDriver {

    private UiDriver() {
    }

    public static boolean shows(Launcher launcher, String text) {
        return find(launcher, text) != null;
    }

    /** Clicks the first text that starts with {@code text}. */
    public static void click(Launcher launcher, String text) throws Exception {
        GuiGraphicsExtractor.Text found = find(launcher, text);
        if (found == null) throw new AssertionError("not on screen: " + text + "\n" + launcher.print());
        // The offsets put the click a little right of and below the top-left corner of the text's
        // 8-pixel-high box, so a text at 10, 20 is clicked at 12, 24.
        launcher.run("click " + (found.x() + 2) + " " + (found.y() + 4));
    }

    private static GuiGraphicsExtractor.Text find(Launcher launcher, String text) {
        for (GuiGraphicsExtractor.Text t : launcher.frame().texts()) {
            if (t.text().startsWith(text)) return t;
        }
        return null;
    }
}
