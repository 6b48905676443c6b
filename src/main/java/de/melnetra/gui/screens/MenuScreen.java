/*
 * Holds a fixed list of two pages and the current one, and routes everything through it: init
 * opens the first page, select closes the old page before opening the new one, and removed closes
 * whichever is current. Each frame dims the window, then draws the card, the sidebar entries and
 * the current page inside a pushed pose that moves to the card's corner and scales by the GUI
 * Scale setting. Toasts are drawn after the pop, so they stay at window scale. Mouse positions
 * pass through localX and localY before every hit test, so they line up with what was drawn.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.gui.Christmas;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.settings.ClientSettings;
import de.melnetra.util.ColorUtil;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * The MelneTra menu: a card with a sidebar that lists the pages and the open page beside it.
 * The card is drawn in its own coordinates, scaled by the GUI Scale setting around the window's
 * centre, so the mouse is mapped back into them before it reaches the page.
 */
public class MenuScreen extends Screen {

	private static final int CARD_W = 560;
	private static final int CARD_H = 320;
	private static final int SIDEBAR = 130;
	private static final int RADIUS = 8;
	private static final int ENTRY_Y = 56;
	private static final int ENTRY_H = 22;
	/** GLFW's Escape; the chat of the Friends page backs out on it too. */
	static final int KEY_ESCAPE = 256;

	/**
	 * Read on every frame and event, so a changed GUI Scale or menu key takes effect without
	 * reopening the menu.
	 */
	private final ClientSettings settings = MelneTra.get().settings();
	private final List<Page> pages = List.of(new FriendsPage(), new SettingsPage());
	private Page page = pages.get(0);

	@Override
	protected void init() {
		page.onOpen();
	}

	private float scale() {
		return settings.guiScale.get().floatValue();
	}

	private float left() {
		// Centres the scaled card: a 960 px wide window at scale 1.5 gives (960 - 840) / 2 = 60.
		return (width - CARD_W * scale()) / 2;
	}

	private float top() {
		return (height - CARD_H * scale()) / 2;
	}

	private double localX(double mx) {
		// Inverse of the translate-then-scale in render: with left 60 and scale 1.5, a mouse at
		// 120 maps to (120 - 60) / 1.5 = 40 card units.
		return (mx - left()) / scale();
	}

	private double localY(double my) {
		return (my - top()) / scale();
	}

	@Override
	public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		boolean festive = Christmas.active();
		g.fill(0, 0, width, height, 0x80000000);
		if (festive) {
			Christmas.snow(g, width, height);
		}
		// Floored rather than cast, so a point half a unit left of the card becomes -1, not 0, and
		// does not count as inside.
		int mx = (int) Math.floor(localX(mouseX));
		int my = (int) Math.floor(localY(mouseY));
		g.pose().pushMatrix();
		g.pose().translate(left(), top());
		g.pose().scale(scale());

		// The opacity setting is scaled by 2.55 into the alpha byte, so 100 gives 255 and 80 gives
		// 204.
		int alpha = (int) Math.round(settings.backgroundOpacity.get() * 2.55);
		RenderUtil.roundedRect(g, 0, 0, CARD_W, CARD_H, RADIUS, ColorUtil.withAlpha(0x121217, alpha));
		RenderUtil.rect(g, SIDEBAR, 12, 1, CARD_H - 24, 0xFF2A2A33);

		// The client logo, with the hat on it over the holidays.
		RenderUtil.circle(g, 24, 26, 11, Theme.accent());
		RenderUtil.centeredText(g, "M", 24, 22, 0xFFFFFFFF);
		RenderUtil.text(g, "MelneTra", 42, 22, 0xFFEDEDF2);
		if (festive) {
			Christmas.santaHat(g, 24, 26, 11, 255);
		}

		for (int i = 0; i < pages.size(); i++) {
			Page p = pages.get(i);
			// Entries are 22 px tall with a 4 px gap, so the first spans y 56 to 78 and the second
			// 82 to 104; mouseClicked repeats this arithmetic, so both places must change
			// together.
			int ey = ENTRY_Y + i * (ENTRY_H + 4);
			boolean hovered = RenderUtil.hovered(mx, my, 8, ey, SIDEBAR - 16, ENTRY_H);
			if (p == page || hovered) {
				RenderUtil.roundedRect(g, 8, ey, SIDEBAR - 16, ENTRY_H, 5, p == page ? Theme.accent(70) : 0x14FFFFFF);
			}
			RenderUtil.text(g, p.getIcon(), 16, ey + 7, p == page ? Theme.accent() : 0xFF9A9AA6);
			RenderUtil.text(g, p.getTitle(), 32, ey + 7, p == page ? 0xFFFFFFFF : 0xFFB4B4BE);
		}

		// Set every frame before drawing: 16 px inside the card, right of the sidebar, which makes
		// the page area 398 x 288.
		page.setBounds(SIDEBAR + 16, 16, CARD_W - SIDEBAR - 32, CARD_H - 32);
		page.render(g, mx, my, delta);

		if (festive) {
			Christmas.snowCap(g, 0, 0, CARD_W, RADIUS);
			Christmas.lights(g, RADIUS, 5, CARD_W - RADIUS * 2);
		}
		g.pose().popMatrix();
		// Runs after popMatrix, so toasts use window coordinates and are not scaled with the card.
		MelneTra.get().notifications().render(g, width, height);
	}

	private void select(Page next) {
		// Selecting the open page again does nothing, so its onClose and onOpen do not run and its
		// state survives.
		if (next == page) {
			return;
		}
		page.onClose();
		page = next;
		page.onOpen();
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		double mx = localX(mouseX);
		double my = localY(mouseY);
		for (int i = 0; i < pages.size(); i++) {
			// Sidebar entries are tested before the page, so a click on them never reaches the
			// page.
			if (RenderUtil.hovered(mx, my, 8, ENTRY_Y + i * (ENTRY_H + 4), SIDEBAR - 16, ENTRY_H)) {
				select(pages.get(i));
				return true;
			}
		}
		return page.mouseClicked(mx, my, button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
		return page.mouseScrolled(localX(mouseX), localY(mouseY), amount);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// The page sees each key first, so a key it consumes, such as one a waiting keybind row
		// takes, cannot close the menu.
		if (page.keyPressed(event)) {
			return true;
		}
		// The menu key closes the menu again, unless the page is taking the keys (typing).
		if (event.key() == KEY_ESCAPE || event.key() == settings.menuKeybind.get() && !page.isCapturingKeys()) {
			onClose();
			return true;
		}
		return false;
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		return page.charTyped(event);
	}

	@Override
	public void removed() {
		// Pairs with the onOpen in init, so the current page is closed when the screen goes away.
		page.onClose();
	}
}
