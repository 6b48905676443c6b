/*
 * Base type for the menu's pages. It stores a title, an icon and the bounds that MenuScreen sets
 * before each render. Its lifecycle hooks do nothing and its input handlers return false, so a
 * subclass overrides only what it uses. A false return lets MenuScreen fall back to its own
 * handling, as it does with the menu key.
 */
package de.melnetra.gui.screens;

import de.melnetra.gui.RenderUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * One page of the MelneTra menu: a title and icon for the sidebar, and the area of the card it
 * draws in. The menu hands it the lifecycle and the input; by default a page takes nothing.
 */
public abstract class Page {

	private final String title;
	private final String icon;
	/**
	 * Public, and rewritten by setBounds on every frame, so between frames these hold the bounds
	 * of the last render.
	 */
	public int x;
	public int y;
	public int width;
	public int height;

	protected Page(String title, String icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void onOpen() {
	}

	public void onClose() {
	}

	public abstract void render(GuiGraphicsExtractor g, int mx, int my, float delta);

	public boolean mouseClicked(double mx, double my, int button) {
		return false;
	}

	public boolean mouseScrolled(double mx, double my, double amount) {
		return false;
	}

	public boolean keyPressed(KeyEvent event) {
		return false;
	}

	public boolean charTyped(CharacterEvent event) {
		return false;
	}

	/** Whether the page wants every key, e.g. while a text field has focus. */
	public boolean isCapturingKeys() {
		return false;
	}

	/** The title, large, with the subtitle under it, in the top 28 px of the page. */
	protected void drawHeader(GuiGraphicsExtractor g, String subtitle) {
		RenderUtil.scaledText(g, title, x, y, 1.4f, 0xFFEDEDF2, false);
		RenderUtil.text(g, RenderUtil.trim(subtitle, width - 70), x, y + 15, 0xFF6C6C78);
	}
}
