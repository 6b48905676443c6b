/*
 * Builds one Row per setting at construction and puts the rows in a ScrollList, which draws them
 * and passes clicks to them. Two pieces of state span rows: listening, the keybind row waiting for
 * a key, and the focus of the colour rows' text fields. Both are cleared on every click and on
 * close. isCapturingKeys reports either one, so MenuScreen keeps the menu key from closing the
 * menu. Keys go first to the listening row and then to the fields; typed characters go only to the
 * fields.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.components.Component;
import de.melnetra.gui.components.ScrollList;
import de.melnetra.gui.components.TextField;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ColorSetting;
import de.melnetra.settings.KeybindSetting;
import de.melnetra.settings.ModeSetting;
import de.melnetra.settings.NumberSetting;
import de.melnetra.settings.Setting;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Every client setting, one row each in the order of {@code ClientSettings.all()}, with a control
 * that changes it at once: a switch, a slider, a mode that cycles on a click, a #RRGGBB field or
 * a key binding that takes the next key pressed.
 */
public class SettingsPage extends Page {

	/**
	 * matches() needs the whole text to be six hex digits with an optional leading #, so "#3366cc"
	 * and "3366CC" pass while shorter or longer entries fail.
	 */
	private static final Pattern HEX = Pattern.compile("#?[0-9A-Fa-f]{6}");
	private static final int CONTROL_W = 110;
	private static final int DIM = 0xFF6C6C78;

	private final ScrollList list = new ScrollList(4);
	/** The keybind row that waits for its next key, or null. */
	private Row listening;

	public SettingsPage() {
		super("Settings", "\u2699");
		// Rows follow the order in which the settings list returns them.
		for (Setting<?> setting : MelneTra.get().settings().all()) {
			list.add(new Row(setting));
		}
	}

	@Override
	public void onClose() {
		// Drops any pending key capture and field focus, so the page opens without either next
		// time.
		listening = null;
		fields().forEach(field -> field.setFocused(false));
	}

	/** The text fields of the rows that have one. */
	private List<TextField> fields() {
		// Rebuilt on every call; the cast holds because the constructor adds only Rows, and rows
		// other than colour rows drop out through their null field.
		return list.getChildren().stream().map(c -> ((Row) c).field).filter(Objects::nonNull).toList();
	}

	@Override
	public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
		drawHeader(g, "Client-wide options, applied at once");
		// The list starts 32 px down, just below the 28 px header.
		list.setBounds(x, y + 32, width, height - 32);
		list.render(g, mx, my, delta);
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		// Any click cancels a pending key capture; a click on a keybind row sets it again inside
		// list.mouseClicked.
		listening = null;
		// A click that another row takes first must still unfocus the colour field.
		fields().forEach(field -> field.setFocused(false));
		return list.mouseClicked(mx, my, button);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double amount) {
		return list.mouseScrolled(mx, my, amount);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Every key becomes the binding here, Escape included, and since MenuScreen asks the page
		// first, Escape then does not close the menu. The cast holds because only KeybindSetting
		// rows set listening.
		if (listening != null) {
			((KeybindSetting) listening.setting).set(event.key());
			listening = null;
			return true;
		}
		// anyMatch stops at the first field that takes the key; only a focused field does, and
		// only for Backspace or Enter.
		return fields().stream().anyMatch(field -> field.keyPressed(event));
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		// A focused field returns true even when full, so typing never falls through while one has
		// focus.
		return fields().stream().anyMatch(field -> field.charTyped(event));
	}

	@Override
	public boolean isCapturingKeys() {
		return listening != null || fields().stream().anyMatch(TextField::isFocused);
	}

	private static String hex(int color) {
		// Alpha is masked off, so 0xFF3366CC shows as #3366CC, which fits the 7-character field.
		return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
	}

	/** One setting: name and description on the left, its control on the right. */
	private final class Row extends Component {
		private final Setting<?> setting;
		/** The colour entry, for a colour setting only. */
		private final TextField field;

		Row(Setting<?> setting) {
			this.setting = setting;
			// Fixed row height; the controls are laid out from y + 8 within it.
			this.height = 30;
			if (setting instanceof ColorSetting color) {
				field = new TextField("#RRGGBB", 7);
				// The field starts with the current colour, so pressing Enter without editing sets
				// the same value again.
				field.setText(hex(color.getColor()));
				// A valid entry sets the colour; anything else is put back to the current one.
				field.onEnter(text -> {
					if (HEX.matcher(text).matches()) {
						// Six hex digits carry no alpha; ColorSetting.set adds a full alpha byte
						// when its setting keeps none, so #3366CC is stored as 0xFF3366CC.
						color.set(Integer.parseInt(text.replace("#", ""), 16));
					}
					// Refilled from the setting afterwards, so the field shows the stored value,
					// in upper case and with a leading #.
					field.setText(hex(color.getColor()));
					field.setFocused(false);
				});
			} else {
				field = null;
			}
		}

		private int controlX() {
			// The control column is the rightmost 110 px of the row, less an 8 px margin; render
			// and the click test both place it from here.
			return x + width - CONTROL_W - 8;
		}

		@Override
		public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
			RenderUtil.roundedRect(g, x, y, width, height, 6, isHovered(mx, my) ? 0xFF222229 : 0xFF1A1A20);
			// Name and description are trimmed so that they end 8 px before the control column.
			int textW = width - CONTROL_W - 24;
			RenderUtil.text(g, RenderUtil.trim(setting.getName(), textW), x + 8, y + 5, 0xFFEDEDF2);
			RenderUtil.text(g, RenderUtil.trim(setting.getDescription(), textW), x + 8, y + 17, DIM);

			int cx = controlX();
			int cy = y + 8;
			if (setting instanceof BooleanSetting b) {
				boolean on = b.get();
				int sx = cx + CONTROL_W - 24;
				RenderUtil.roundedRect(g, sx, cy + 1, 24, 12, 6, on ? Theme.accent() : 0xFF3A3A44);
				// The knob is centred 6 px into the 24 px track when off and 18 px when on.
				RenderUtil.circle(g, on ? sx + 18 : sx + 6, cy + 7, 4, 0xFFFFFFFF);
			} else if (setting instanceof NumberSetting n) {
				// BigDecimal prints the value as Double.toString does, minus trailing zeros, so
				// 1.50 shows as 1.5 and 2.0 as 2; toPlainString keeps 20 from printing as 2E+1.
				String value = BigDecimal.valueOf(n.get()).stripTrailingZeros().toPlainString() + n.getSuffix();
				RenderUtil.text(g, value, cx, cy + 3, 0xFFB4B4BE);
				int sx = cx + 40;
				int sw = CONTROL_W - 40;
				// The filled part is the value's share of the range across the 70 px track, so a
				// value halfway from min to max fills 35 px.
				int fill = (int) Math.round(sw * (n.get() - n.getMin()) / (n.getMax() - n.getMin()));
				RenderUtil.roundedRect(g, sx, cy + 5, sw, 4, 2, 0xFF3A3A44);
				RenderUtil.roundedRect(g, sx, cy + 5, fill, 4, 2, Theme.accent());
				RenderUtil.circle(g, sx + fill, cy + 7, 4, 0xFFFFFFFF);
			} else if (setting instanceof ModeSetting m) {
				box(g, "\u2039 " + m.get() + " \u203a", false);
			} else if (setting instanceof ColorSetting c) {
				RenderUtil.roundedRect(g, cx, cy, 14, 14, 3, c.getColor());
				field.setBounds(cx + 20, cy, CONTROL_W - 20, 14);
				field.render(g, mx, my, delta);
			} else if (setting instanceof KeybindSetting k) {
				box(g, listening == this ? "Press a key..." : "Key " + k.get(), listening == this);
			}
		}

		private void box(GuiGraphicsExtractor g, String text, boolean active) {
			RenderUtil.roundedRect(g, controlX(), y + 8, CONTROL_W, 14, 4, 0xFF2A2A33);
			if (active) {
				RenderUtil.roundedOutline(g, controlX(), y + 8, CONTROL_W, 14, 4, Theme.accent());
			}
			RenderUtil.centeredText(g, RenderUtil.trim(text, CONTROL_W - 4), controlX() + CONTROL_W / 2, y + 11, 0xFFEDEDF2);
		}

		@Override
		public boolean mouseClicked(double mx, double my, int button) {
			// The colour field gets the click first; a click inside it takes focus and ends the
			// handling.
			if (field != null && field.mouseClicked(mx, my, button)) {
				return true;
			}
			// Only a left click inside the control box, inset 4 px at top and bottom, acts; any
			// other click returns false.
			if (button != 0 || !RenderUtil.hovered(mx, my, controlX(), y + 4, CONTROL_W, height - 8)) {
				return false;
			}
			if (setting instanceof BooleanSetting b) {
				b.set(!b.get());
			} else if (setting instanceof NumberSetting n) {
				// Maps the click onto the 70 px track that starts 40 px into the control. A click
				// on the value text gives an f below 0, which is clamped to min; NumberSetting.set
				// then snaps the result to a step.
				double f = (mx - (controlX() + 40)) / (CONTROL_W - 40);
				n.set(n.getMin() + Math.max(0, Math.min(1, f)) * (n.getMax() - n.getMin()));
			} else if (setting instanceof ModeSetting m) {
				List<String> modes = m.getModes();
				// Moves to the next mode and wraps from the last to the first; a current value not
				// in the list gives index -1 and so selects the first mode.
				m.set(modes.get((modes.indexOf(m.get()) + 1) % modes.size()));
			} else if (setting instanceof KeybindSetting) {
				// Marks this row as waiting; SettingsPage.keyPressed sends it the next key.
				listening = this;
			}
			return true;
		}
	}
}
