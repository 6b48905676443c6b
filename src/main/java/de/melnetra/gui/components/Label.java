/*
 * A text row of fixed height; ScrollList stacks rows by the height set in the constructor, and the
 * width comes only from layout.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.RenderUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * One line of text in a list: a bright section header or a dim note.
 */
public class Label extends Component {

    private final String text;
    private final boolean header;

    public Label(String text, boolean header) {
        this.text = text;
        this.header = header;
        this.height = header ? 16 : 12;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Drawn 10 pixels above the bottom, which is 6 pixels down in a header and 2 in a note,
        // with one pixel of margin on each side.
        RenderUtil.text(g, RenderUtil.trim(text, width - 2), x + 1, y + height - 10,
                header ? 0xFFEDEDF2 : 0xFF6C6C78);
    }
}
