// Stand-in for the game's screen base class, with the members the mod's screens use.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** A full-window screen of the game: it gets the frames and the input while it is open. */
public abstract class Screen {

    protected final Minecraft minecraft = Minecraft.getInstance();
    public int width;
    public int height;

    /** Called by the game when the screen opens, with the window's GUI size. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Returns false in this stub, while the game's Screen passes the click on to its child
        // widgets.
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    /** Closes this screen. */
    public void onClose() {
        minecraft.setScreen(null);
    }

    /** Called by the game when another screen replaces this one. */
    public void removed() {
    }
}
