/*
 * Runs the client Backend and FriendChat against a fresh in-memory BackendServer in every test.
 * The server takes a free port, and its address goes into the melnetra.backend system property
 * before any Backend is made. Each player() gets its own Minecraft, ClientSettings and Backend.
 * await polls a condition while draining every game's task queue, and act and friends build on it,
 * turning the two callbacks or a refresh into one value a test can assert. The tests cover friend
 * requests made through the UI and by call, chat in both directions, paging, the offline and
 * disabled states, and the server's refusal messages.
 */
package de.melnetra.backend;

import static de.melnetra.UiDriver.click;
import static de.melnetra.UiDriver.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.melnetra.settings.ClientSettings;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.BackendServer;
import standin.Launcher;

/** Two players in one JVM, each with its own game and Backend, against the stand-in server. */
class BackendTest {

    private HttpServer server;
    /**
     * Every game whose task queue await drains; under JUnit's default per-method lifecycle each
     * test gets a new instance, so this list starts empty.
     */
    private final List<Minecraft> games = new ArrayList<>();

    private record Player(String name, String uuid, ClientSettings settings, Backend backend) {
    }

    @BeforeEach
    void startServer() throws IOException {
        server = BackendServer.start(0);
        // Port 0 lets the system pick a free port, so the real port is read back from the server's
        // address.
        System.setProperty("melnetra.backend", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private Player player(String name, boolean online) {
        // A name-based UUID, so a given name always yields the same id: Alice has the same uuid in
        // every test and on every call.
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        // The Minecraft constructor also makes this game the static instance, so
        // Minecraft.getInstance() returns the game of the last player made.
        games.add(new Minecraft(new User(name, uuid)));
        ClientSettings settings = new ClientSettings();
        // The setting is set before the Backend is built, and a player made offline returns at
        // once without waiting for a login.
        settings.onlineServices.set(online);
        Player p = new Player(name, uuid.toString(), settings, new Backend(settings));
        if (online) await(p.backend::isLoggedIn);
        return p;
    }

    /** Runs the games' task queues, as their frames would, until the condition holds. */
    private void await(BooleanSupplier condition) {
        // Ten seconds from now. The condition is checked first, so a condition that already holds
        // returns without pumping any queue.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            games.forEach(Minecraft::runTasks);
            try {
                // With 20 ms between rounds, the ten seconds allow at most about 500 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs an action and returns "ok: ..." or "error: ..." as its callbacks tell. */
    private String act(BiConsumer<Consumer<String>, Consumer<String>> action) {
        // Set from inside the callbacks; await ends at the first callback that reports, whichever
        // of the two it is.
        AtomicReference<String> out = new AtomicReference<>();
        action.accept(ok -> out.set("ok: " + ok), error -> out.set("error: " + error));
        await(() -> out.get() != null);
        return out.get();
    }

    /** A fresh snapshot of the player's friends. */
    private Models.Friends friends(Player p) {
        // The old snapshot is kept to compare by identity. The wait ends only when friends() holds
        // a different object and is no longer loading, so an equal but unchanged snapshot does not
        // count.
        Models.Friends before = p.backend.friends().get();
        p.backend.refreshFriends();
        await(() -> p.backend.friends().get() != before && !p.backend.friends().isLoading());
        return p.backend.friends().get();
    }

    private void befriend(Player a, Player b) {
        // Takes b's first incoming request, so b must have no older request pending; the
        // assertions check that it comes from a.
        assertEquals("ok: Friend request sent to " + b.name, act((ok, err) -> a.backend.sendFriendRequest(b.name, ok, err)));
        Models.Friend request = friends(b).incoming().get(0);
        assertEquals(a.uuid, request.uuid());
        assertEquals("ok: You are now friends with " + a.name, act((ok, err) -> b.backend.acceptFriendRequest(request, ok, err)));
    }

    @Test
    void requestSentByNameOnTheFriendsPageIsAccepted() throws Exception {
        Player alice = player("Alice", true);
        Launcher bob = new Launcher("Bob", UUID.randomUUID());
        // After key 344 the test waits until the frame shows Add friend, and from then on works
        // the page only through what is drawn.
        bob.run("key 344");
        await(() -> shows(bob, "Add friend"));
        // The click must come before the typing: WidgetRulesTest shows that a TextField drops
        // typed characters until a click gives it focus.
        click(bob, "Minecraft name");
        bob.run("type Alice");
        // Key 257 submits, as it hands the text to onEnter in WidgetRulesTest.
        bob.run("key 257");
        await(() -> shows(bob, "Friend request sent to Alice"));
        Models.Friend request = friends(alice).incoming().get(0);
        assertEquals("Bob", request.username());
        // The reply is not checked here; the page's refresh below shows whether the accept took
        // effect.
        act((ok, err) -> alice.backend.acceptFriendRequest(request, ok, err));
        // A new snapshot rebuilds the page's rows: Alice is listed as a friend, online.
        click(bob, "Refresh");
        // 100 is the server's friend limit. Alice counts as online because her login updated her
        // last-seen time within the server's 60-second window.
        await(() -> shows(bob, "Friends  (1/100)") && shows(bob, "Online with MelneTra"));
    }

    @Test
    void messagesGoBothWays() {
        Player alice = player("Alice", true);
        Player bob = player("Bob", true);
        befriend(alice, bob);
        FriendChat aliceChat = alice.backend.chat();
        FriendChat bobChat = bob.backend.chat();
        // Alice's chat is opened before anything is sent, so her open conversation is the one that
        // must later receive Bob's reply.
        aliceChat.open(bob.uuid);
        AtomicReference<String> sent = new AtomicReference<>();
        // send takes a Runnable for success and a Consumer for the error text, so sent ends up as
        // ok or as the error.
        aliceChat.send(bob.uuid, "hi Bob", () -> sent.set("ok"), sent::set);
        await(() -> sent.get() != null);
        assertEquals("ok", sent.get());

        // A fresh snapshot carries the unread counts. Bob has read nothing yet, so the one message
        // from Alice counts as unread.
        friends(bob);
        assertEquals(1, bobChat.unread(alice.uuid));
        bobChat.open(alice.uuid);
        // Loading the chat marks it read on the server up to its newest message id, so the next
        // snapshot shows 0.
        await(() -> bobChat.conversation(alice.uuid).isLoaded());
        assertEquals("hi Bob", bobChat.conversation(alice.uuid).messages().get(0).content());
        bobChat.close();
        friends(bob);
        assertEquals(0, bobChat.unread(alice.uuid));

        // Alice's open chat gets the reply by polling, without a call of hers.
        int version = aliceChat.conversation(bob.uuid).version();
        // Both callbacks are ignored, because the wait is on Alice's side, which must reach two
        // messages with Bob's reply last.
        bobChat.send(alice.uuid, "hey Alice", () -> { }, e -> { });
        await(() -> aliceChat.conversation(bob.uuid).messages().size() == 2);
        assertEquals(bob.uuid, aliceChat.conversation(bob.uuid).messages().get(1).from());
        assertTrue(aliceChat.conversation(bob.uuid).version() != version);
    }

    @Test
    void olderMessagesComeByPages() {
        Player alice = player("Alice", true);
        Player bob = player("Bob", true);
        befriend(alice, bob);
        AtomicReference<Integer> sent = new AtomicReference<>(0);
        // Sends m0 to m24; each success adds one to the count, which must reach 25 before Bob
        // opens the chat.
        for (int i = 0; i < 25; i++) {
            alice.backend.chat().send(bob.uuid, "m" + i, () -> sent.set(sent.get() + 1), e -> { });
        }
        await(() -> sent.get() == 25);
        // The conversation is fetched before open, so the test relies on open filling in this same
        // object.
        FriendChat.Conversation c = bob.backend.chat().conversation(alice.uuid);
        bob.backend.chat().open(alice.uuid);
        await(c::isLoaded);
        // The server sends the newest 20 of the 25 messages, oldest first, so the page starts at
        // m5, and hasMore is true because 25 is more than 20.
        assertEquals(20, c.messages().size());
        assertEquals("m5", c.messages().get(0).content());
        assertTrue(c.hasMore());
        // Fetches what lies before the oldest loaded message: the 5 left, m0 to m4. They fit one
        // page, so hasMore turns false.
        bob.backend.chat().loadOlder(alice.uuid);
        await(() -> c.messages().size() == 25);
        assertEquals("m0", c.messages().get(0).content());
        assertTrue(!c.hasMore());
    }

    @Test
    void offlineWhenNothingListens() throws IOException {
        int port;
        // Binding port 0 and closing the socket again yields a port with nothing listening, for
        // the Backend to fail on.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("melnetra.backend", "http://127.0.0.1:" + port);
        // She starts with the setting off, so no login is awaited; turning it on must end in
        // OFFLINE, as nothing answers on that port.
        Player alice = player("Alice", false);
        alice.settings.onlineServices.set(true);
        await(() -> alice.backend.getState() == Backend.State.OFFLINE);
    }

    @Test
    void disabledWhileSettingIsOff() throws InterruptedException {
        Player bob = player("Bob", true);
        Player alice = player("Alice", false);
        // Half a second for the Backend to act if it would; with the setting off, its state must
        // still be DISABLED.
        Thread.sleep(500);
        assertEquals(Backend.State.DISABLED, alice.backend.getState());
        // Never logged in, so the server does not know her.
        assertTrue(act((ok, err) -> bob.backend.sendFriendRequest("Alice", ok, err)).contains("Both players need MelneTra"));

        alice.settings.onlineServices.set(true);
        await(alice.backend::isLoggedIn);
        befriend(alice, bob);
        // The state reads DISABLED right after the setting changes, without any queue being
        // pumped.
        alice.settings.onlineServices.set(false);
        assertEquals(Backend.State.DISABLED, alice.backend.getState());
        // The worker logs her out, so Bob sees her offline at once.
        await(() -> !friends(bob).friends().get(0).online());
    }

    @Test
    void serverRefusesBadRequests() {
        Player alice = player("Alice", true);
        Player bob = player("Bob", true);
        // A name that no player ever logged in with is refused with this message.
        assertEquals("error: Nobody has not used MelneTra. Both players need MelneTra",
                act((ok, err) -> alice.backend.sendFriendRequest("Nobody", ok, err)));
        assertEquals("error: You can't add yourself", act((ok, err) -> alice.backend.sendFriendRequest("Alice", ok, err)));
        assertTrue(act((ok, err) -> alice.backend.sendFriendRequest("Bob", ok, err)).startsWith("ok: "));
        assertEquals("error: You already sent Bob a request", act((ok, err) -> alice.backend.sendFriendRequest("Bob", ok, err)));
        // Lowercase alice still finds Alice, because the server matches names ignoring case. The
        // reverse request is refused while hers is waiting.
        assertEquals("error: Alice already sent you a request; accept it below",
                act((ok, err) -> bob.backend.sendFriendRequest("alice", ok, err)));
        Models.Friend request = friends(bob).incoming().get(0);
        act((ok, err) -> bob.backend.acceptFriendRequest(request, ok, err));
        // Once the request is accepted, a new request is refused because the two are already
        // friends.
        assertEquals("error: You are already friends with Bob", act((ok, err) -> alice.backend.sendFriendRequest("Bob", ok, err)));
    }
}
