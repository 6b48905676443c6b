/*
 * Draws a rounded button whose fill depends on its style, hover and enabled state, and runs its
 * action on a left click inside its bounds. The label supplier is called on every frame, so a live
 * label needs no update call.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.util.ColorUtil;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A clickable button with a fixed or live label. A disabled button ignores clicks.
 */
public class Button extends Component {

    /** How the button looks. */
    public enum Style { PRIMARY, SECONDARY, GHOST, DANGER }

    private final Supplier<String> label;
    private final Runnable action;
    private Style style;
    private boolean enabled = true;

    public Button(String label, Style style, Runnable action) {
        this(() -> label, style, action);
    }

    public Button(Supplier<String> label, Style style, Runnable action) {
        this.label = label;
        this.style = style;
        this.action = action;
    }

    public void style(Style style) {
        this.style = style;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // A disabled button never shows a hover.
        boolean hover = enabled && isHovered(mx, my);
        int fill = switch (style) {
            case PRIMARY -> Theme.accent();
            case SECONDARY -> 0xFF2A2A33;
            case GHOST -> hover ? 0x22FFFFFF : 0x00000000;
            case DANGER -> 0xFFE5484D;
        };
        // Hover moves the fill 12% toward white; GHOST changes its own fill instead.
        if (hover && style != Style.GHOST) fill = ColorUtil.lerp(fill, 0xFFFFFFFF, 0.12f);
        // Halves the alpha, for example 0xFF to 0x7F; a transparent GHOST stays transparent.
        if (!enabled) fill = ColorUtil.withAlpha(fill, (fill >>> 24) / 2);
        RenderUtil.roundedRect(g, x, y, width, height, 4, fill);
        if (style == Style.GHOST) RenderUtil.roundedOutline(g, x, y, width, height, 4, 0xFF3A3A44);
        // Leaves two pixels free on each side.
        String text = RenderUtil.trim(label.get(), width - 4);
        // (height - 8) / 2 centres an 8-pixel line: 6 pixels down for a height of 20.
        RenderUtil.centeredText(g, text, x + width / 2, y + (height - 8) / 2, enabled ? 0xFFFFFFFF : 0xFF8A8A94);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!enabled || button != 0 || !isHovered(mx, my)) return false;
        action.run();
        return true;
    }
}
