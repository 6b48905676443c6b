/*
 * Draws and drives the social screen: an add-by-name row, a sectioned list of incoming requests,
 * friends and sent requests, and a full-card chat with one friend. Each frame, render picks one of
 * three modes (logged-out notice, chat, or list) from the backend login state and the chatWith
 * field, and input handlers branch on the same field. List rows are rebuilt only when the friends
 * snapshot object or the login flag changes. Backend calls finish through callbacks that clear the
 * matching in-flight flag (sending, chatSending, Row.busy) and set the feedback text that render
 * draws on later frames.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.backend.FriendChat;
import de.melnetra.backend.Models;
import de.melnetra.backend.Remote;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.gui.components.Button;
import de.melnetra.gui.components.Component;
import de.melnetra.gui.components.Label;
import de.melnetra.gui.components.ScrollList;
import de.melnetra.gui.components.TextField;
import de.melnetra.notification.NotificationType;
import de.melnetra.util.ColorUtil;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Social page. When not connected to the services it only shows the reason.
 * Otherwise it keeps three views in one card: the requests waiting for us,
 * the friends (with the chat reachable from here), and the requests we sent
 * out.
 *
 * <p>The list is rebuilt only when the {@link Remote} hands out a *new*
 * snapshot, so the rows are stable across frames instead of being recreated
 * every redraw.
 *
 * <p>The chat takes over the whole card when a friend is opened: a header
 * with the friend, the message list, and an input line.
 */
public class FriendsPage extends Page {

	/**
	 * Used with matches(), so the whole trimmed name must be 3 to 16 ASCII letters, digits or
	 * underscores: "Notch" passes, while "ab" or "a-b" fail.
	 */
	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

	private static final int BORDER = 0xFF2A2A33;
	private static final int DIM = 0xFF6C6C78;

	/**
	 * The 16-character limit matches the upper bound of NAME, and charTyped filters keystrokes to
	 * the same alphabet.
	 */
	private final TextField nameField = new TextField("Minecraft name, e.g. Notch", 16).icon("+");
	private final Button add = new Button("Add friend", Button.Style.PRIMARY, this::sendRequest);
	private final Button refresh = new Button("Refresh", Button.Style.SECONDARY, () -> backend().refreshFriends());
	private final ScrollList list = new ScrollList(4);

	/** Feedback for the add-friend row; times out instead of lingering. */
	private String message;
	private int messageColor = DIM;
	/**
	 * Epoch-millisecond deadline set by show to now plus 6000; renderList stops drawing message
	 * once the clock passes it.
	 */
	private long messageUntil;
	/**
	 * True while a friend request is in flight; both backend callbacks reset it, and the add
	 * button is disabled while it is set.
	 */
	private boolean sending;

	/** The snapshot the current rows were built from, to detect refreshes. */
	private Object builtFrom;
	/**
	 * Login state at the last rebuild, so logging in or out also triggers a rebuild even if the
	 * snapshot object is unchanged.
	 */
	private boolean builtLoggedIn;

	/** Friend currently open in the chat view, or null for the list. */
	private Models.Friend chatWith;
	/**
	 * One instance is reused for every friend; openChat calls reset so layout and scroll from a
	 * previous conversation are dropped.
	 */
	private final ChatView chatView = new ChatView();
	private final TextField chatField = new TextField("Write a message...", 256);
	private final Button send = new Button("Send", Button.Style.PRIMARY, this::sendChat);
	private final Button back = new Button("‹ Back", Button.Style.GHOST, this::closeChat);
	private boolean chatSending;
	private String chatError;

	/**
	 * Enter in either field runs the same action as the matching button, so the in-flight guards
	 * in sendRequest and sendChat cover both paths.
	 */
	public FriendsPage() {
		super("Friends", "\u263a");
		nameField.onEnter(s -> sendRequest());
		chatField.onEnter(s -> sendChat());
	}

	private static Backend backend() {
		return MelneTra.get().backend();
	}

	// === Lifecycle ======================================================

	@Override
	public void onOpen() {
		Backend b = backend();
		// Refreshes only when logged in and the cached snapshot reports stale against a 15 000 ms
		// threshold, so quickly reopening the page does not refetch.
		if (b.isLoggedIn() && b.friends().isStale(15_000)) {
			b.refreshFriends();
		}
		builtFrom = null; // force a rebuild on the next frame

		// Reopen the chat that was open, if any.
		if (chatWith != null) {
			// onClose closes the backend chat but keeps chatWith, so the conversation is reopened
			// here to resume the chat view where it was.
			b.chat().open(chatWith.uuid());
		}
	}

	@Override
	public void onClose() {
		// Unfocusing both fields makes isCapturingKeys return false after the page is left.
		backend().chat().close();
		nameField.setFocused(false);
		chatField.setFocused(false);
	}

	// === Actions ========================================================

	private void show(String text, int color) {
		message = text;
		messageColor = color;
		// The message is kept for 6 seconds from the moment it is shown; a newer call simply
		// overwrites text, color and deadline.
		messageUntil = System.currentTimeMillis() + 6000;
	}

	private void sendRequest() {
		String name = nameField.getText().trim();
		// Checked before validation, so while a request is pending a second submit does nothing
		// and shows no validation message either.
		if (sending) {
			return;
		}
		if (!NAME.matcher(name).matches()) {
			show("Enter a valid Minecraft name (3-16 letters, digits or _)", 0xFFFBBF24);
			return;
		}
		sending = true;
		show("Sending request to " + name + "...", DIM);
		// Success clears the field and shows the backend's text; failure keeps the typed name so
		// it can be corrected and sent again.
		backend().sendFriendRequest(name, ok -> {
			sending = false;
			nameField.setText("");
			show(ok, 0xFF34D399);
		}, error -> {
			sending = false;
			show(error, 0xFFF87171);
		});
	}

	private void action(Row row, Runnable start) {
		// busy disables both row buttons on the next render until done runs from the backend
		// callback.
		row.busy = true;
		start.run();
	}

	private void done(Row row, String text, boolean ok) {
		row.busy = false;
		show(text, ok ? 0xFF34D399 : 0xFFF87171);
		// Only successes also raise a notification; failures appear solely in the add-row feedback
		// line.
		if (ok) {
			MelneTra.get().notifications().push("Friends", text, NotificationType.SUCCESS);
		}
	}

	// === Chat ===========================================================

	/** Open the chat view for a friend. */
	public void openChat(Models.Friend friend) {
		// Switching chatWith makes render show the chat from the next frame on; focus moves to the
		// chat field so typed keys go there and not to the name field.
		chatWith = friend;
		chatError = null;
		chatField.setText("");
		nameField.setFocused(false);
		chatField.setFocused(true);
		chatView.reset(friend.uuid());
		backend().chat().open(friend.uuid());
	}

	private void closeChat() {
		chatWith = null;
		chatField.setFocused(false);
		backend().chat().close();
		// Leaving the chat rebuilds the rows, since the list may have been stale while the chat
		// covered it.
		builtFrom = null; // rebuild the list on the next frame
	}

	private void sendChat() {
		String text = chatField.getText().strip();
		// No-op without an open chat, while a send is pending, or for whitespace-only text;
		// strip() means "  " counts as empty.
		if (chatWith == null || chatSending || text.isEmpty()) {
			return;
		}
		chatSending = true;
		chatError = null;
		// On success the field is cleared and the view jumps to the newest message; on failure the
		// text stays in the field and the error is drawn above it.
		backend().chat().send(chatWith.uuid(), text, () -> {
			chatSending = false;
			chatField.setText("");
			chatView.scrollToBottom();
		}, error -> {
			chatSending = false;
			chatError = error;
		});
	}

	/** The friend the open chat shows, re-looked-up so online state stays live. */
	private Models.Friend currentChatFriend() {
		// Requires chatWith to be non-null. Falls back to the stored chatWith when there is no
		// snapshot or the friend is absent from it.
		Models.Friends f = backend().friends().get();
		if (f != null) {
			for (Models.Friend friend : f.friends()) {
				if (friend.uuid().equals(chatWith.uuid())) {
					return friend;
				}
			}
		}
		return chatWith;
	}

	// === List rebuild ===================================================

	private void rebuildIfNeeded(Backend b) {
		Remote<Models.Friends> remote = b.friends();
		Models.Friends f = remote.get();
		// Compares the snapshot by reference, so any new snapshot object rebuilds the rows even if
		// its contents are equal.
		if (f == builtFrom && b.isLoggedIn() == builtLoggedIn) {
			return;
		}
		builtFrom = f;
		builtLoggedIn = b.isLoggedIn();
		list.clear();
		// With no snapshot the list stays empty, which makes renderList show the loading text
		// instead.
		if (f == null) {
			return;
		}

		// Section order is incoming requests, friends, sent requests; the request headers appear
		// only when their lists are non-empty.
		if (!f.incoming().isEmpty()) {
			list.add(new Label("Friend requests  (" + f.incoming().size() + ")", true));
			for (Models.Friend r : f.incoming()) {
				list.add(new Row(r, Kind.INCOMING));
			}
		}

		// The friends header is always shown with the count and limit, for example "Friends
		// (3/50)" for three friends and a limit of 50.
		list.add(new Label("Friends  (" + f.friends().size() + "/" + f.maxFriends() + ")", true));
		if (f.friends().isEmpty()) {
			list.add(new Label("No friends yet. Add someone by their Minecraft name above.", false));
		}
		for (Models.Friend friend : f.friends()) {
			list.add(new Row(friend, Kind.FRIEND));
		}

		if (!f.outgoing().isEmpty()) {
			list.add(new Label("Sent requests  (" + f.outgoing().size() + ")", true));
			for (Models.Friend r : f.outgoing()) {
				list.add(new Row(r, Kind.OUTGOING));
			}
		}
	}

	// === Rendering ======================================================

	@Override
	public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
		Backend b = backend();

		if (!b.isLoggedIn()) {
			drawHeader(g, "Not connected to MelneTra services");
			// Dropping focus here stops isCapturingKeys from holding keys for fields that are not
			// drawn while logged out.
			nameField.setFocused(false);
			chatField.setFocused(false);
			// DISABLED and OFFLINE get their own messages; any other state is treated as still
			// connecting.
			String reason = b.getState() == Backend.State.DISABLED
					? "Turn on Online Services under Settings to use friends."
					: b.getState() == Backend.State.OFFLINE
							? "MelneTra services are not reachable right now."
							: "Connecting to MelneTra services...";
			RenderUtil.text(g, RenderUtil.trim(reason, width), x, y + 40, DIM);
			return;
		}

		// A friend can disappear while their chat is open (removed).
		if (chatWith != null) {
			Models.Friends f = b.friends().get();
			// The chat closes only when a snapshot exists and lacks the friend; with no snapshot
			// yet, the chat stays open. After closing, the same frame falls through to draw the
			// list.
			if (f != null && f.friends().stream().noneMatch(fr -> fr.uuid().equals(chatWith.uuid()))) {
				closeChat();
			} else {
				renderChat(g, mx, my, delta);
				return;
			}
		}

		renderList(g, b, mx, my, delta);
	}

	private void renderList(GuiGraphicsExtractor g, Backend b, int mx, int my, float delta) {
		Models.Friends f = b.friends().get();
		// With one friend, two online, the subtitle reads "1 friend  •  2 online with MelneTra".
		String subtitle = f == null
				? "Loading..."
				: f.friends().size() + (f.friends().size() == 1 ? " friend" : " friends")
						+ "  •  " + f.onlineCount() + " online with MelneTra";
		drawHeader(g, subtitle);

		// Pinned to the top-right corner, 62 px wide, and disabled while a refresh is loading so
		// requests do not stack.
		refresh.setBounds(x + width - 62, y, 62, 16);
		refresh.setEnabled(!b.friends().isLoading());
		refresh.render(g, mx, my, delta);

		// Add-friend row.
		int rowY = y + 32;
		int addW = 74;
		nameField.setBounds(x, rowY, width - addW - 6, 18);
		nameField.render(g, mx, my, delta);
		add.setBounds(x + width - addW, rowY, addW, 18);
		add.setEnabled(!sending);
		add.render(g, mx, my, delta);

		// Feedback under the add row.
		int msgY = rowY + 22;
		// Priority: a fresh feedback message first, then the load error (shown only while there is
		// no snapshot), otherwise the fixed hint.
		if (message != null && System.currentTimeMillis() < messageUntil) {
			RenderUtil.text(g, RenderUtil.trim(message, width), x + 1, msgY, messageColor);
		} else if (b.friends().getError() != null && f == null) {
			RenderUtil.text(g, RenderUtil.trim(b.friends().getError(), width), x + 1, msgY, 0xFFF87171);
		} else {
			RenderUtil.text(g, RenderUtil.trim("Both players need MelneTra to be friends.", width),
					x + 1, msgY, DIM);
		}

		// Must run before the emptiness check below, so the first frame after a new snapshot
		// already shows its rows.
		rebuildIfNeeded(b);
		int top = msgY + 14;
		// The list takes all remaining height down to the page bottom.
		list.setBounds(x, top, width, y + height - top);
		if (list.getChildren().isEmpty()) {
			// An empty list after rebuild means no snapshot; the text is blank if nothing is
			// loading, for example after a failed load whose error is shown above.
			RenderUtil.text(g, b.friends().isLoading() ? "Loading..." : "", x + 2, top + 4, DIM);
		} else {
			list.render(g, mx, my, delta);
		}
	}

	private void renderChat(GuiGraphicsExtractor g, int mx, int my, float delta) {
		Models.Friend friend = currentChatFriend();

		// Header: friend avatar, name, live status.
		back.setBounds(x, y + 1, 44, 15);
		back.render(g, mx, my, delta);
		// Avatar.draw centres the head on ax, ay, so the 16 px head spans ax-8 to ax+8, right of
		// the 44 px back button.
		int ax = x + 60;
		int ay = y + 9;
		Avatar.draw(g, friend, ax, ay, 9, true);
		RenderUtil.scaledText(g, friend.username(), ax + 14, y, 1.2f, 0xFFEDEDF2, false);
		RenderUtil.text(g, friend.online() ? "Online with MelneTra" : "Offline",
				ax + 14, y + 12, friend.online() ? 0xFF34D399 : DIM);
		RenderUtil.rect(g, x, y + 24, width, 1, BORDER);

		// Message list.
		int inputY = y + height - 18;
		int listTop = y + 28;
		// An error line reserves 14 px above the input instead of the usual 4 px gap.
		int listBottom = inputY - (chatError != null ? 14 : 4);
		chatView.setBounds(x, listTop, width, listBottom - listTop);
		chatView.render(g, mx, my, delta);

		if (chatError != null) {
			RenderUtil.text(g, RenderUtil.trim(chatError, width), x + 1, inputY - 11, 0xFFF87171);
		}

		// Input.
		int sendW = 50;
		chatField.setBounds(x, inputY, width - sendW - 6, 18);
		chatField.render(g, mx, my, delta);
		send.setBounds(x + width - sendW, inputY, sendW, 18);
		// Disabled for blank input as well, matching the empty-text check in sendChat.
		send.setEnabled(!chatSending && !chatField.getText().isBlank());
		send.render(g, mx, my, delta);
	}

	// === Input ==========================================================

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		if (!backend().isLoggedIn()) {
			return false;
		}
		// In chat mode only the chat controls receive clicks; the hidden list and add row are
		// skipped.
		if (chatWith != null) {
			if (back.mouseClicked(mx, my, button)) {
				return true;
			}
			if (send.mouseClicked(mx, my, button)) {
				return true;
			}
			if (chatField.mouseClicked(mx, my, button)) {
				return true;
			}
			return chatView.mouseClicked(mx, my, button);
		}
		if (refresh.mouseClicked(mx, my, button)) {
			return true;
		}
		if (add.mouseClicked(mx, my, button)) {
			return true;
		}
		if (nameField.mouseClicked(mx, my, button)) {
			return true;
		}
		return list.mouseClicked(mx, my, button);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double amount) {
		if (chatWith != null) {
			return chatView.mouseScrolled(mx, my, amount);
		}
		return list.mouseScrolled(mx, my, amount);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (chatWith != null) {
			// The focused field gets the key first; Escape closes the chat only if the field did
			// not consume it.
			if (chatField.keyPressed(event)) {
				return true;
			}
			// Escape backs out of the chat.
			if (event.key() == MenuScreen.KEY_ESCAPE) {
				closeChat();
				return true;
			}
			// Other keys are not consumed in chat mode, so the enclosing screen can still act on
			// them.
			return false;
		}
		return nameField.keyPressed(event);
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (chatWith != null) {
			return chatField.charTyped(event);
		}
		if (!nameField.isFocused()) {
			return false;
		}
		int cp = event.codepoint();
		// The cp < 128 test is needed because Character.isLetterOrDigit also accepts non-ASCII
		// letters such as 'é', which NAME would reject.
		boolean allowed = cp < 128 && (Character.isLetterOrDigit(cp) || cp == '_');
		// Rejected characters are still reported as handled, so they are swallowed instead of
		// reaching other handlers.
		return allowed ? nameField.charTyped(event) : true;
	}

	@Override
	public boolean isCapturingKeys() {
		// Either field being focused tells the caller that keystrokes belong to this page.
		return chatField.isFocused() || nameField.isFocused();
	}

	// === Rows ===========================================================

	private enum Kind { INCOMING, FRIEND, OUTGOING }

	/** One friend, incoming request or outgoing request. */
	private final class Row extends Component {
		private final Models.Friend friend;
		private final Kind kind;
		private final Button primary;
		private final Button secondary;
		/**
		 * Hover fade value, moved toward 1 or 0 each render and used to blend the row's background
		 * and border colors.
		 */
		private final Animation hover = new Animation(0, 16);
		private boolean busy;

		/**
		 * Epoch-millisecond end of the Remove confirmation window; 0 or a past time means not
		 * armed.
		 */
		private long confirmUntil;

		Row(Models.Friend friend, Kind kind) {
			this.friend = friend;
			this.kind = kind;
			// Fixed 28 px height; the avatar, the two text lines and the 15 px buttons are laid
			// out inside it.
			this.height = 28;

			// The backend is looked up once and captured by the button lambdas; each action sets
			// busy through action and clears it through done.
			Backend b = backend();
			switch (kind) {
				case INCOMING -> {
					primary = new Button("Accept", Button.Style.PRIMARY,
							() -> action(this, () -> b.acceptFriendRequest(friend,
									ok -> done(this, ok, true),
									error -> done(this, error, false))));
					secondary = new Button("Decline", Button.Style.SECONDARY,
							() -> action(this, () -> b.declineFriendRequest(friend,
									ok -> done(this, ok, true),
									error -> done(this, error, false))));
				}
				case OUTGOING -> {
					primary = null;
					secondary = new Button("Cancel", Button.Style.SECONDARY,
							() -> action(this, () -> b.cancelFriendRequest(friend,
									ok -> done(this, ok, true),
									error -> done(this, error, false))));
				}
				// The default branch serves FRIEND rows.
				default -> {
					primary = new Button("Chat", Button.Style.PRIMARY, () -> openChat(friend));
					// Removal takes two clicks: the first arms a 3 second window and relabels the
					// button "Sure?", and a second click inside it clears the window and removes
					// the friend; otherwise the label reverts to "Remove".
					secondary = new Button(
							() -> System.currentTimeMillis() < confirmUntil ? "Sure?" : "Remove",
							Button.Style.GHOST,
							() -> {
								if (System.currentTimeMillis() < confirmUntil) {
									confirmUntil = 0;
									action(this, () -> b.removeFriend(friend,
											ok -> done(this, ok, true),
											error -> done(this, error, false)));
								} else {
									confirmUntil = System.currentTimeMillis() + 3000;
								}
							});
				}
			}
		}

		private String subline() {
			return switch (kind) {
				case INCOMING -> "Sent " + ago(friend.since());
				case OUTGOING -> "Request sent " + ago(friend.since());
				case FRIEND -> friend.online() ? "Online with MelneTra" : "Offline";
			};
		}

		@Override
		public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
			hover.setTarget(isHovered(mx, my) ? 1 : 0);
			// Unread counts are looked up only for friend rows; request rows always use 0.
			int unread = kind == Kind.FRIEND
					? backend().chat().unread(friend.uuid()) : 0;
			// Incoming requests and rows with unread messages keep a fixed accent border; others
			// blend from BORDER toward the accent as hover rises.
			int border = kind == Kind.INCOMING || unread > 0
					? Theme.accent(150)
					: ColorUtil.lerp(BORDER, Theme.accent(110), hover.get());
			RenderUtil.roundedRect(g, x, y, width, height, 6,
					ColorUtil.lerp(0xFF1A1A20, 0xFF222229, hover.get()));
			RenderUtil.roundedOutline(g, x, y, width, height, 6, border);

			// Avatar from the player's skin.
			Avatar.draw(g, friend, x + 14, y + height / 2, 9, kind != Kind.OUTGOING);

			// Reserved button width: a friend row with both buttons gives 52 + 54 + 6 = 112, so
			// the text gets width - 30 - 112 px.
			int buttonsW = (primary != null ? 52 : 0) + (secondary != null ? 54 : 0) + 6;
			int textW = width - 30 - buttonsW;
			// Unread messages get a badge next to the name.
			String name = RenderUtil.trim(friend.username(), textW - (unread > 0 ? 24 : 0));
			RenderUtil.text(g, name, x + 28, y + 5, 0xFFEDEDF2);
			if (unread > 0) {
				// Counts above 99 are shown as "99+"; the badge is at least 11 px wide and the
				// text is centred in it.
				String badge = unread > 99 ? "99+" : String.valueOf(unread);
				int bw = Math.max(11, RenderUtil.width(badge) + 6);
				int bx = x + 28 + RenderUtil.width(name) + 5;
				RenderUtil.roundedRect(g, bx, y + 3, bw, 11, 5, Theme.accent());
				RenderUtil.text(g, badge, bx + (bw - RenderUtil.width(badge)) / 2 + 1, y + 5, 0xFFFFFFFF);
			}
			int subColor = kind == Kind.FRIEND && friend.online() ? 0xFF34D399 : DIM;
			// Unread messages replace the status line, for example "3 new messages", drawn in the
			// accent color.
			String sub = unread > 0
					? unread + (unread == 1 ? " new message" : " new messages")
					: subline();
			RenderUtil.text(g, RenderUtil.trim(sub, textW), x + 28, y + 16,
					unread > 0 ? Theme.accent() : subColor);

			// Buttons are placed right to left from a 6 px margin: secondary 50 px wide, a 4 px
			// gap, then primary 48 px wide.
			int bx = x + width - 6;
			int by = y + (height - 15) / 2;
			if (secondary != null) {
				bx -= 50;
				secondary.setBounds(bx, by, 50, 15);
				secondary.setEnabled(!busy);
				// Only the friend row's Remove button changes style, to DANGER while its
				// confirmation window is armed.
				if (kind == Kind.FRIEND) {
					secondary.style(System.currentTimeMillis() < confirmUntil
							? Button.Style.DANGER : Button.Style.GHOST);
				}
				secondary.render(g, mx, my, delta);
				bx -= 4;
			}
			if (primary != null) {
				bx -= 48;
				primary.setBounds(bx, by, 48, 15);
				primary.setEnabled(!busy);
				primary.render(g, mx, my, delta);
			}
		}

		@Override
		public boolean mouseClicked(double mx, double my, int button) {
			if (primary != null && primary.mouseClicked(mx, my, button)) {
				return true;
			}
			if (secondary != null && secondary.mouseClicked(mx, my, button)) {
				return true;
			}
			// Right-clicking a friend row also opens the chat.
			if (kind == Kind.FRIEND && button == 1 && isHovered(mx, my)) {
				openChat(friend);
				return true;
			}
			return false;
		}
	}

	// === Avatars =========================================================

	/**
	 * Player heads, drawn through vanilla's face extractor
	 * ({@code PlayerFaceExtractor}) from an unresolved {@link ResolvableProfile}.
	 *
	 * <p>The profiles are memoized per UUID.
	 */
	private static final class Avatar {
		/**
		 * Cache keyed by UUID string. computeIfAbsent stores nothing when the function returns
		 * null, so an unparsable UUID is retried on every draw.
		 */
		private static final Map<String, ResolvableProfile> PROFILES = new HashMap<>();

		private static ResolvableProfile profile(String uuid) {
			return PROFILES.computeIfAbsent(uuid, id -> {
				try {
					return ResolvableProfile.createUnresolved(UUID.fromString(id));
				} catch (IllegalArgumentException e) {
					return null;
				}
			});
		}

		/**
		 * The head is always 16 px centred on cx, cy with a 2 px frame, whatever r is.
		 */
		static void draw(GuiGraphicsExtractor g, Models.Friend friend, int cx, int cy, int r, boolean onlineDot) {
			int size = 16;
			int x = cx - size / 2;
			int y = cy - size / 2;

			// Frame around the head.
			RenderUtil.roundedRect(g, x - 2, y - 2, size + 4, size + 4, 4, 0xFF30303A);

			ResolvableProfile profile = profile(friend.uuid());
			if (profile != null) {
				PlayerFaceExtractor.extractRenderState(g, profile, x, y, size);
			} else {
				// No resolvable UUID: plain dark square.
				RenderUtil.rect(g, x, y, size, size, 0xFF26262E);
			}

			// The status dot sits at the lower-right corner: a radius-3 ring in the row background
			// color, then a radius-2 dot colored by online state.
			if (onlineDot) {
				RenderUtil.circle(g, cx + 8, cy + 8, 3, 0xFF1A1A20);
				RenderUtil.circle(g, cx + 8, cy + 8, 2,
						friend.online() ? 0xFF34D399 : DIM);
			}
		}
	}

	// === Chat view ======================================================

	/**
	 * Scrollable message list. Messages are laid out once per conversation
	 * version and width, and measured with the real font, so bubbles wrap at
	 * their true pixel width. Day dividers split the history.
	 */
	private final class ChatView extends Component {

		/**
		 * Layout constants in pixels: line height, bubble padding, gap between bubbles, and the
		 * height of the day divider and load-older rows.
		 */
		private static final int LINE = 10;
		private static final int PAD = 4;
		private static final int GAP = 3;
		private static final int HEADER_H = 14;
		private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
		private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
		private String friendUuid;

		private record Item(String day, Models.ChatMessage message,
				List<String> lines, int bubbleW, int height, boolean own) {}

		private final List<Item> items = new ArrayList<>();
		/**
		 * Conversation version and width the items were built for; -1 guarantees the first layout
		 * after reset runs.
		 */
		private int layoutVersion = -1;
		private int layoutWidth = -1;
		/**
		 * Total height of all items plus the gaps between them, excluding the load-older row.
		 */
		private int contentHeight;

		/** Pixels scrolled up from the bottom. 0 = latest message in view. */
		private double scroll;

		/** Y of the "load older" row, valid while it is on screen. */
		private int loadOlderY = Integer.MIN_VALUE;

		void reset(String uuid) {
			this.friendUuid = uuid;
			items.clear();
			layoutVersion = -1;
			scroll = 0;
		}

		void scrollToBottom() {
			scroll = 0;
		}

		private FriendChat.Conversation conversation() {
			return backend().chat().conversation(friendUuid);
		}

		private void layout(FriendChat.Conversation c) {
			// Re-wraps only when the conversation version or the view width changes, so frames in
			// between reuse the measured items.
			if (c.version() == layoutVersion && width == layoutWidth) {
				return;
			}
			layoutVersion = c.version();
			layoutWidth = width;
			items.clear();
			String me = FriendChat.selfUuid();
			// Bubble text is capped at 72 % of the width minus 8, never below 40: a 200 px view
			// wraps at 136 px.
			int maxText = Math.max(40, (int) (this.width * 0.72f) - 8);
			int total = 0;

			LocalDate lastDay = null;
			for (Models.ChatMessage m : c.messages()) {
				ZonedDateTime time = local(m.sentAt());
				String day = null;
				// A divider is added only when the date differs from the previous dated message;
				// messages with unparsable times neither get one nor reset lastDay.
				if (time != null && !time.toLocalDate().equals(lastDay)) {
					lastDay = time.toLocalDate();
					day = dayLabel(lastDay);
				}
				List<String> lines = wrapHard(m.content(), maxText);
				int textW = 0;
				for (String l : lines) {
					textW = Math.max(textW, RenderUtil.width(l));
				}
				// Height is lines × 10 + 7, plus 14 with a divider: two lines starting a new day
				// take 20 + 7 + 14 = 41 px.
				int h = lines.size() * LINE + PAD * 2 - 1 + (day != null ? HEADER_H : 0);
				items.add(new Item(day, m, lines, textW + PAD * 2, h, m.from().equals(me)));
				total += h + GAP;
			}
			// Removes the trailing gap, so three items of 20 px give 60 + 2 × 3 = 66.
			contentHeight = total - (total > 0 ? GAP : 0);
		}

		private int topExtra(FriendChat.Conversation c) {
			// Reserves one header row at the top while older pages exist or are loading.
			return c.hasMore() || c.isLoading() ? HEADER_H : 0;
		}

		@Override
		public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
			FriendChat.Conversation c = conversation();
			layout(c);

			int full = contentHeight + topExtra(c);
			double maxScroll = Math.max(0, full - height);
			// Scroll is clamped here, not in mouseScrolled, so overshooting wheel input is
			// corrected on the next frame.
			scroll = Math.max(0, Math.min(maxScroll, scroll));

			if (!c.isLoaded()) {
				String text = c.error() != null ? c.error() : "Loading messages...";
				RenderUtil.centeredText(g, text, x + width / 2, y + height / 2 - 4,
						c.error() != null ? 0xFFF87171 : DIM);
				return;
			}
			if (items.isEmpty()) {
				Models.Friend f = currentChatFriend();
				RenderUtil.centeredText(g, "No messages yet. Say hi to " + f.username() + "!",
						x + width / 2, y + height / 2 - 4, DIM);
				return;
			}

			g.enableScissor(x, y, x + width, y + height);
			// Content is anchored to the bottom: with height 100, full 300 and scroll 0, cy starts
			// at y - 200, so the last 100 px show; shorter content starts below y and sits at the
			// bottom.
			int cy = y + height - full + (int) Math.round(scroll);

			// History boundary / paging trigger.
			loadOlderY = Integer.MIN_VALUE;
			if (topExtra(c) > 0) {
				loadOlderY = cy;
				boolean hovered = RenderUtil.hovered(mx, my, x, cy, width, HEADER_H) && isHovered(mx, my);
				String label = c.isLoading() ? "Loading..." : "Load older messages";
				RenderUtil.centeredText(g, label, x + width / 2, cy + 3,
						hovered && !c.isLoading() ? Theme.accent() : DIM);
				cy += HEADER_H;
			}

			for (Item it : items) {
				// Items entirely above or below the view are skipped but still advance cy.
				if (cy + it.height >= y && cy <= y + height) {
					drawItem(g, it, cy);
				}
				cy += it.height + GAP;
			}
			g.disableScissor();

			if (full > height) {
				// The thumb is proportional with a 14 px minimum: height 100 and full 300 give 33
				// px, and scroll 0 (newest) puts it at the bottom, y + 67.
				int barH = Math.max(14, Math.round(height * ((float) height / full)));
				int barY = y + Math.round((height - barH) * (float) (1 - scroll / Math.max(1, maxScroll)));
				RenderUtil.roundedRect(g, x + width - 2, barY, 2, barH, 1, Theme.accent(140));
			}
		}

		private void drawItem(GuiGraphicsExtractor g, Item it, int top) {
			int by = top;
			if (it.day != null) {
				int w = RenderUtil.width(it.day);
				int cx = x + width / 2;
				// Two divider lines run from each side toward the centred label, clamped at 0
				// width when the label is wide.
				RenderUtil.rect(g, x + 4, by + 5, Math.max(0, width / 2 - w / 2 - 10), 1, BORDER);
				RenderUtil.rect(g, cx + w / 2 + 6, by + 5, Math.max(0, width / 2 - w / 2 - 10), 1, BORDER);
				RenderUtil.centeredText(g, it.day, cx, by + 1, DIM);
				by += HEADER_H;
			}

			// Recomputed without the divider height, so it matches the bubble part of it.height.
			int bh = it.lines.size() * LINE + PAD * 2 - 1;
			// Own messages are right-aligned 6 px from the edge; others start at the left edge.
			int bx = it.own ? x + width - 6 - it.bubbleW : x;
			int color = it.own ? Theme.accent(210) : 0xFF26262E;
			RenderUtil.roundedRect(g, bx, by, it.bubbleW, bh, 5, color);

			int ty = by + PAD;
			for (String line : it.lines) {
				RenderUtil.text(g, line, bx + PAD, ty, it.own ? 0xFFFFFFFF : 0xFFEDEDF2);
				ty += LINE;
			}

			// Time, to the free side of the bubble.
			ZonedDateTime time = local(it.message.sentAt());
			if (time != null) {
				String t = TIME.format(time);
				int tw = RenderUtil.width(t);
				// The time goes on the side away from the view edge: left of own bubbles, right of
				// the friend's.
				int tx = it.own ? bx - tw - 4 : bx + it.bubbleW + 4;
				RenderUtil.text(g, t, tx, by + bh - 9, DIM);
			}
		}

		@Override
		public boolean mouseClicked(double mx, double my, int button) {
			if (!isHovered(mx, my)) {
				return false;
			}
			FriendChat.Conversation c = conversation();
			// A click loads older messages only inside the load-older row of the latest frame, and
			// only when more exist and nothing is loading.
			if (loadOlderY != Integer.MIN_VALUE && my >= loadOlderY && my < loadOlderY + HEADER_H) {
				if (c.hasMore() && !c.isLoading()) {
					backend().chat().loadOlder(friendUuid);
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean mouseScrolled(double mx, double my, double amount) {
			if (!isHovered(mx, my)) {
				return false;
			}
			// Each scroll unit moves 24 px; a positive amount increases scroll, moving toward
			// older messages.
			scroll += amount * 24;
			// Scrolled past the oldest loaded message: pull the next page automatically.
			FriendChat.Conversation c = conversation();
			// Reaching the top of the loaded content requests the next page, guarded so only one
			// load is pending at a time.
			if (scroll >= contentHeight + topExtra(c) - height && c.hasMore() && !c.isLoading()) {
				backend().chat().loadOlder(friendUuid);
			}
			return true;
		}

		/** Greedy wrap that also cuts words longer than the line. */
		private static List<String> wrapHard(String text, int maxWidth) {
			List<String> out = new ArrayList<>();
			StringBuilder line = new StringBuilder();
			// Splits on single spaces, so runs of spaces produce empty words that keep the spacing
			// inside a line.
			for (String word : text.split(" ")) {
				String candidate = line.isEmpty() ? word : line + " " + word;
				if (RenderUtil.width(candidate) <= maxWidth) {
					line.setLength(0);
					line.append(candidate);
					continue;
				}
				if (!line.isEmpty()) {
					out.add(line.toString());
					line.setLength(0);
				}
				// A word too wide for any line is cut per code point, keeping surrogate pairs
				// together; at least one character goes on each line, so progress is guaranteed.
				for (int i = 0; i < word.length(); ) {
					int cp = word.codePointAt(i);
					String ch = new String(Character.toChars(cp));
					if (!line.isEmpty() && RenderUtil.width(line + ch) > maxWidth) {
						out.add(line.toString());
						line.setLength(0);
					}
					line.append(ch);
					i += Character.charCount(cp);
				}
			}
			// Empty text still yields one empty line, so every bubble has at least one line of
			// height.
			if (!line.isEmpty() || out.isEmpty()) {
				out.add(line.toString());
			}
			return out;
		}

		private static ZonedDateTime local(String iso) {
			if (iso == null) {
				return null;
			}
			try {
				// Parses an ISO-8601 instant into the system time zone; null or unparsable input
				// gives null, and callers then skip dividers and times.
				return Instant.parse(iso).atZone(ZoneId.systemDefault());
			} catch (Exception e) {
				return null;
			}
		}

		private static String dayLabel(LocalDate day) {
			// Compared against the local date, so "Today" and "Yesterday" follow the system zone.
			LocalDate today = LocalDate.now();
			if (day.equals(today)) {
				return "Today";
			}
			if (day.equals(today.minusDays(1))) {
				return "Yesterday";
			}
			return DATE.format(day);
		}
	}

	private static String ago(String iso) {
		if (iso == null) {
			return "";
		}
		try {
			// Future timestamps clamp to 0 and read "just now".
			long seconds = Math.max(0, Duration.between(
					Instant.parse(iso), Instant.now()).getSeconds());
			// Buckets: under 60 s "just now", 3599 s "59 min ago", 7200 s "2 h ago", 86400 to
			// 172799 s "yesterday", 259200 s "3 days ago".
			if (seconds < 60) {
				return "just now";
			}
			if (seconds < 3600) {
				return (seconds / 60) + " min ago";
			}
			if (seconds < 86400) {
				return (seconds / 3600) + " h ago";
			}
			long days = seconds / 86400;
			return days == 1 ? "yesterday" : days + " days ago";
		} catch (Exception e) {
			return "";
		}
	}
}
