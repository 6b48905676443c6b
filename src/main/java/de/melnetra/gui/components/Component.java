/*
 * Base widget: a container positions it with setBounds and passes it draw calls and input. An
 * input method that returns false did not use the event, so the container offers it to the next
 * widget.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.RenderUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A widget with bounds in GUI pixels. Input is refused unless a subclass takes it.
 */
public abstract class Component {

    public int x;
    public int y;
    public int width;
    public int height;

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public abstract void render(GuiGraphicsExtractor g, int mx, int my, float delta);

    public boolean mouseClicked(double mx, double my, int button) {
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double amount) {
        return false;
    }

    /**
     * Uses the bounds from the last setBounds; ScrollList sets them on every render.
     */
    public boolean isHovered(double mx, double my) {
        return RenderUtil.hovered(mx, my, x, y, width, height);
    }
}
