/*
 * Keeps a list of toasts, each stamped with an expiry time when pushed. render drops the expired
 * ones and stacks the rest from the bottom right corner, oldest on top, so no separate timer is
 * needed.
 */
package de.melnetra.notification;

import de.melnetra.gui.RenderUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Toasts in the lower right corner, each shown for a few seconds.
 */
public final class Notifications {

    private static final long SHOWN_MILLIS = 4000L;
    private static final int WIDTH = 180;
    private static final int HEIGHT = 30;

    private record Toast(String title, String text, NotificationType type, long until) {
    }

    private final List<Toast> toasts = new ArrayList<>();

    public void push(String title, String text, NotificationType type) {
        toasts.add(new Toast(title, text, type, System.currentTimeMillis() + SHOWN_MILLIS));
    }

    /** Draws the live toasts, newest at the bottom, over a {@code width x height} window. */
    public void render(GuiGraphicsExtractor g, int width, int height) {
        long now = System.currentTimeMillis();
        // Expired toasts are removed only here, so they stay in the list while nothing calls
        // render.
        toasts.removeIf(toast -> toast.until() <= now);
        // The stack is n toasts plus n - 1 gaps and ends 8 px above the bottom; with height 480
        // and two toasts, it starts at 480 - 8 - 60 - 4 = 408.
        int y = height - 8 - HEIGHT * toasts.size() - 4 * (toasts.size() - 1);
        int x = width - 8 - WIDTH;
        for (Toast toast : toasts) {
            RenderUtil.roundedRect(g, x, y, WIDTH, HEIGHT, 5, 0xF01A1A20);
            RenderUtil.rect(g, x, y + 4, 2, HEIGHT - 8, toast.type().color());
            RenderUtil.text(g, RenderUtil.trim(toast.title(), WIDTH - 16), x + 8, y + 5, 0xFFEDEDF2);
            RenderUtil.text(g, RenderUtil.trim(toast.text(), WIDTH - 16), x + 8, y + 17, 0xFF9A9AA6);
            y += HEIGHT + 4;
        }
    }
}
