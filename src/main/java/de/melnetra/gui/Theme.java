/*
 * Reads the accent from the started client's settings on every call, so a changed setting shows at
 * once; it throws if the client has not started.
 */
package de.melnetra.gui;

import de.melnetra.MelneTra;
import de.melnetra.util.ColorUtil;

/**
 * The client's colours that follow the settings.
 */
public final class Theme {

    private Theme() {
    }

    /** The effective accent colour, so that the Christmas red and the Accent Color setting show everywhere. */
    public static int accent() {
        return MelneTra.get().settings().accent();
    }

    public static int accent(int alpha) {
        return ColorUtil.withAlpha(accent(), alpha);
    }
}
