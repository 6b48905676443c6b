/*
 * A container that lays out its children on every render. Each child gets the list's x, a width 4
 * pixels narrower than the list and its own height, and the children are stacked with the gap and
 * shifted up by the scroll offset. Clicks go to the children in order until one uses them,
 * hit-tested against the bounds from the last render. The wheel only moves the offset, and render
 * clamps it.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Stacks its children top to bottom with a gap, clips them to its bounds and scrolls them with
 * the wheel.
 */
public class ScrollList extends Component {

    private final int gap;
    private final List<Component> children = new ArrayList<>();
    /**
     * Pixels scrolled from the top; after each render it lies between 0 and the content height
     * minus the list height.
     */
    private double scroll;

    public ScrollList(int gap) {
        this.gap = gap;
    }

    public void add(Component child) {
        children.add(child);
    }

    public void clear() {
        children.clear();
        scroll = 0;
    }

    public List<Component> getChildren() {
        return children;
    }

    private int contentHeight() {
        int total = 0;
        for (Component child : children) total += child.height + gap;
        // Example: three children 20 high with gap 4 give 68; an empty list gives 0.
        return Math.max(0, total - gap);
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        int content = contentHeight();
        // Clamped here, so a list that shrank does not stay scrolled past its end.
        scroll = Math.max(0, Math.min(scroll, content - height));
        // The pointer outside the list hovers no child, even where a clipped child lies.
        int cmx = isHovered(mx, my) ? mx : Integer.MIN_VALUE;
        g.enableScissor(x, y, x + width, y + height);
        int cy = y - (int) Math.round(scroll);
        for (Component child : children) {
            // Four pixels on the right are kept free for the scrollbar.
            child.setBounds(x, cy, width - 4, child.height);
            // Children wholly outside the view are still laid out but not drawn.
            if (cy + child.height >= y && cy <= y + height) child.render(g, cmx, my, delta);
            cy += child.height + gap;
        }
        g.disableScissor();
        if (content > height) {
            // Example: height 100 and content 400 give a 25-pixel bar that moves 75 pixels as
            // scroll goes from 0 to 300; the bar is never shorter than 14.
            int barH = Math.max(14, height * height / content);
            int barY = y + (int) Math.round((height - barH) * scroll / (content - height));
            RenderUtil.roundedRect(g, x + width - 2, barY, 2, barH, 1, Theme.accent(140));
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!isHovered(mx, my)) return false;
        for (Component child : children) {
            // The first child that uses the click ends the search.
            if (child.mouseClicked(mx, my, button)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        // Scrolling is not passed to the children; a wheel amount of 1 moves 20 pixels.
        if (!isHovered(mx, my)) return false;
        // A positive amount (wheel up) moves toward the top; render clamps the end.
        scroll = Math.max(0, scroll - amount * 20);
        return true;
    }
}
