/*
 * Single-line text entry whose only state is the text and a focus flag. mouseClicked sets focus
 * from whether the click hit the field, and keyPressed and charTyped change the text or pass it to
 * the Enter callback only while focused. render reads the same state each frame. When the text is
 * empty it shows the optional icon and the placeholder; otherwise it shows the tail of the text,
 * with a caret that blinks while focused.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * A one-line text input. It takes focus on a click, takes typed characters up to its maximum
 * length, deletes with Backspace and hands its text on with Enter.
 */
public class TextField extends Component {

    private static final int KEY_ENTER = 257;
    private static final int KEY_BACKSPACE = 259;

    private final String placeholder;
    private final int maxLength;
    private String icon;
    /**
     * Starts as a no-op, so Enter never meets a null callback before onEnter is called.
     */
    private Consumer<String> onEnter = text -> {
    };
    private String text = "";
    private boolean focused;

    public TextField(String placeholder, int maxLength) {
        this.placeholder = placeholder;
        this.maxLength = maxLength;
    }

    public TextField icon(String icon) {
        this.icon = icon;
        return this;
    }

    public void onEnter(Consumer<String> onEnter) {
        this.onEnter = onEnter;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        RenderUtil.roundedRect(g, x, y, width, height, 4, 0xFF16161C);
        RenderUtil.roundedOutline(g, x, y, width, height, 4, focused ? Theme.accent() : 0xFF2A2A33);
        // Centres an 8 px line of text vertically; a 14 px tall field puts it (14 - 8) / 2 = 3 px
        // below the top.
        int ty = y + (height - 8) / 2;
        if (text.isEmpty()) {
            int tx = x + 5;
            if (icon != null) {
                RenderUtil.text(g, icon, tx, ty, 0xFF6C6C78);
                tx += RenderUtil.width(icon) + 4;
            }
            // The placeholder is cut to the room left between the icon, if any, and a 5 px right
            // margin.
            RenderUtil.text(g, RenderUtil.trim(placeholder, x + width - 5 - tx), tx, ty, 0xFF6C6C78);
        } else {
            // Long text shows its end, where the caret is.
            String shown = text;
            while (shown.length() > 1 && RenderUtil.width(shown) > width - 12) shown = shown.substring(1);
            RenderUtil.text(g, shown, x + 5, ty, 0xFFEDEDF2);
        }
        // Integer millis / 500 changes parity every half second, so the caret shows for 500 ms and
        // hides for 500 ms.
        if (focused && System.currentTimeMillis() / 500 % 2 == 0) {
            // The caret follows the text but never goes past width - 12, the same limit the shown
            // tail is cut to above.
            int cx = x + 5 + (text.isEmpty() ? 0 : Math.min(RenderUtil.width(text), width - 12)) + 1;
            RenderUtil.rect(g, cx, ty - 1, 1, 10, 0xFFEDEDF2);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Every click rewrites focus, so a click elsewhere unfocuses the field; a miss returns
        // false so the click can go on to other handlers.
        focused = isHovered(mx, my);
        return focused;
    }

    public boolean keyPressed(KeyEvent event) {
        if (!focused) return false;
        if (event.key() == KEY_BACKSPACE) {
            // Steps back one code point rather than one char, so a character made of a surrogate
            // pair is removed in one press.
            if (!text.isEmpty()) text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
            return true;
        }
        if (event.key() == KEY_ENTER) {
            onEnter.accept(text);
            return true;
        }
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        if (!focused) return false;
        // The limit counts code points, as Backspace removes them; once full, the character is
        // dropped but true is still returned, so a focused field swallows all typing.
        if (text.codePointCount(0, text.length()) < maxLength) text += Character.toString(event.codepoint());
        return true;
    }
}
