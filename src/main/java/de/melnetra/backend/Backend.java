/*
 * Keeps a session with the MelneTra HTTP server. A 250 ms tick on a single worker thread logs in
 * with the player's name and UUID and keeps the bearer token it gets back. While logged in, the
 * tick refreshes the friend list every 20 seconds as a heartbeat and lets FriendChat poll its open
 * chat. Public actions queue work on the same worker and report back through deliver, which runs
 * results on the game thread where Remote and FriendChat are changed. Failures go through
 * reason(), which drops the session on network errors so the tick logs in again five seconds
 * later.
 */
package de.melnetra.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.melnetra.settings.ClientSettings;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection to the MelneTra backend: logs the game's player in by name and UUID, keeps them
 * online, and loads the friends. All server calls run on one daemon worker thread; their results
 * reach the page through the game's task queue, so the page sees them on the client thread.
 */
public final class Backend {

    private static final Logger LOGGER = LoggerFactory.getLogger("MelneTra");
    static final Gson GSON = new Gson();
    /**
     * How long the tick waits after a failed login or a lost connection before it tries to log in
     * again.
     */
    private static final long RETRY_MS = 5_000;
    /** The friends refresh doubles as the heartbeat; the server counts a player online for a minute. */
    private static final long HEARTBEAT_MS = 20_000;

    /**
     * CONNECTING at start and after a logout or a 401, OFFLINE after a failed login or a network
     * error, LOGGED_IN after login; DISABLED is never stored, getState only reports it.
     */
    public enum State { DISABLED, CONNECTING, OFFLINE, LOGGED_IN }

    private final ClientSettings settings;
    private final String address = System.getProperty("melnetra.backend", "http://localhost:8765");
    /**
     * Connecting gives up after 3 seconds; call() gives each whole request 10 seconds.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
    /**
     * This one thread runs the tick, the actions and FriendChat's submitted work in turn, so
     * token, retryAt and refreshedAt need no locks. It is a daemon, so it does not keep the JVM
     * alive at exit.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "MelneTra-Backend");
        t.setDaemon(true);
        return t;
    });
    // Captured once, so that each Backend answers to its own game and player.
    private final Minecraft minecraft = Minecraft.getInstance();
    private final User user = minecraft.getUser();
    private final Remote<Models.Friends> friends = new Remote<>();
    private final FriendChat chat = new FriendChat(this);

    // Worker-owned; volatile so that getState() on the client thread sees it.
    private volatile State state = State.CONNECTING;
    private volatile String token;
    /**
     * Epoch milliseconds before which the tick does not try to log in; 0 means the next tick
     * tries.
     */
    private long retryAt;
    /**
     * When the last friends refresh started, failed ones included, so a failing refresh also waits
     * the full heartbeat before the next try.
     */
    private long refreshedAt;

    public Backend(ClientSettings settings) {
        this.settings = settings;
        // A fixed delay counts the 250 ms from the end of each tick, so a request that takes up to
        // 10 seconds delays the next tick instead of stacking ticks.
        worker.scheduleWithFixedDelay(this::tick, 0, 250, TimeUnit.MILLISECONDS);
    }

    /** DISABLED as soon as Online Services is off; the worker logs out on its next tick. */
    public State getState() {
        return settings.onlineServices.get() ? state : State.DISABLED;
    }

    public boolean isLoggedIn() {
        return getState() == State.LOGGED_IN;
    }

    public Remote<Models.Friends> friends() {
        return friends;
    }

    public FriendChat chat() {
        return chat;
    }

    public void refreshFriends() {
        // Queued behind any running request; it does nothing while there is no session, because
        // refresh returns early without a token.
        worker.execute(this::refresh);
    }

    /**
     * Requests go by player name, the other actions by the friend's UUID; each one ends in a
     * refresh.
     */
    public void sendFriendRequest(String name, Consumer<String> ok, Consumer<String> error) {
        act("/requests/send", Map.of("name", name), "Friend request sent to " + name, ok, error);
    }

    public void acceptFriendRequest(Models.Friend f, Consumer<String> ok, Consumer<String> error) {
        act("/requests/accept", Map.of("uuid", f.uuid()), "You are now friends with " + f.username(), ok, error);
    }

    public void declineFriendRequest(Models.Friend f, Consumer<String> ok, Consumer<String> error) {
        act("/requests/decline", Map.of("uuid", f.uuid()), "Declined the request from " + f.username(), ok, error);
    }

    public void cancelFriendRequest(Models.Friend f, Consumer<String> ok, Consumer<String> error) {
        act("/requests/cancel", Map.of("uuid", f.uuid()), "Cancelled the request to " + f.username(), ok, error);
    }

    public void removeFriend(Models.Friend f, Consumer<String> ok, Consumer<String> error) {
        act("/friends/remove", Map.of("uuid", f.uuid()), "Removed " + f.username() + " from your friends", ok, error);
    }

    User user() {
        return user;
    }

    /** Hands a result to the client thread. */
    void deliver(Runnable task) {
        minecraft.execute(task);
    }

    void submit(Runnable task) {
        worker.execute(task);
    }

    /**
     * On success ok gets the done text, on failure error gets reason's text, both on the client
     * thread. The refresh runs on the worker in either case, so the list shows the server's new
     * state, unless reason dropped the session.
     */
    private void act(String path, Object body, String done, Consumer<String> ok, Consumer<String> error) {
        worker.execute(() -> {
            try {
                call(path, body);
                deliver(() -> ok.accept(done));
            } catch (Exception e) {
                String reason = reason(e);
                deliver(() -> error.accept(reason));
            }
            refresh();
        });
    }

    /**
     * The order matters. With Online Services off only a logout runs, and at most once, because it
     * clears the token. Without a token the tick only tries to log in once retryAt has passed.
     * With a token it runs the heartbeat refresh and then the chat poll.
     */
    private void tick() {
        try {
            if (!settings.onlineServices.get()) {
                if (token != null) logout();
                return;
            }
            long now = System.currentTimeMillis();
            if (token == null) {
                if (now >= retryAt) login();
                return;
            }
            if (now - refreshedAt >= HEARTBEAT_MS) refresh();
            chat.tick(now);
        } catch (RuntimeException e) {
            // An exception would cancel the schedule for good.
            LOGGER.warn("Backend worker failed", e);
        }
    }

    /**
     * A reply without a token field also throws and counts as a failure. The log line is written
     * only for the first failure in a row, since state stays OFFLINE after it. Each failure moves
     * the next attempt 5 seconds out.
     */
    private void login() {
        try {
            JsonElement reply = call("/login", Map.of("name", user.getName(), "uuid", user.getProfileId().toString()));
            token = reply.getAsJsonObject().get("token").getAsString();
            state = State.LOGGED_IN;
            LOGGER.info("Logged in to {} as {}", address, user.getName());
            // Loads the friend list at once after logging in.
            refresh();
        } catch (Exception e) {
            if (state != State.OFFLINE) LOGGER.info("MelneTra services at {} not reachable: {}", address, e.toString());
            state = State.OFFLINE;
            retryAt = System.currentTimeMillis() + RETRY_MS;
        }
    }

    private void logout() {
        try {
            call("/logout", Map.of());
        } catch (Exception e) {
            // Being seen for less than a minute more does no harm.
        }
        // The session is dropped even when the server call failed; retryAt 0 lets the client log
        // in on the next tick once Online Services is on again.
        token = null;
        state = State.CONNECTING;
        retryAt = 0;
        // friends and chat belong to the client thread, so they are cleared through deliver.
        deliver(() -> {
            friends.clear();
            chat.clear();
        });
    }

    private void refresh() {
        if (token == null) return;
        refreshedAt = System.currentTimeMillis();
        // Only the loading flag changes, so the previous snapshot stays visible while the new one
        // loads.
        deliver(friends::loading);
        try {
            JsonObject reply = call("/friends", Map.of()).getAsJsonObject();
            Models.Friends snapshot = GSON.fromJson(reply, Models.Friends.class);
            Map<String, Integer> unread = new HashMap<>();
            // The reply must hold an unread object that maps a friend's UUID to a count; without
            // it this line throws and the refresh ends as a failure with reason's generic text.
            reply.getAsJsonObject("unread").entrySet().forEach(e -> unread.put(e.getKey(), e.getValue().getAsInt()));
            deliver(() -> {
                friends.loaded(snapshot);
                chat.setUnread(unread);
            });
        } catch (Exception e) {
            String reason = reason(e);
            deliver(() -> friends.failed(reason));
        }
    }

    /** POSTs the body as JSON and returns the JSON reply; a refusal carries the server's reason. */
    JsonElement call(String path, Object body) throws Exception {
        // Gson serialises the body, so Map.of() sends {}.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(address + path))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        // Only /login goes without a token; any other call without one fails at once with a
        // Refused and sends nothing.
        if (!path.equals("/login")) {
            String t = token;
            if (t == null) throw new Refused("Not connected to MelneTra services");
            request.header("Authorization", "Bearer " + t);
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401 && !path.equals("/login")) {
            // The server forgot the session (e.g. it restarted): log in again on the next tick.
            token = null;
            state = State.CONNECTING;
            retryAt = 0;
        }
        // A 401 also ends up here. An error body that is not JSON with an error field throws a
        // parse error instead, and reason() reports that as the generic failure.
        if (response.statusCode() >= 400) {
            throw new Refused(JsonParser.parseString(response.body()).getAsJsonObject().get("error").getAsString());
        }
        return JsonParser.parseString(response.body());
    }

    /** The text for the user; a lost connection also drops the session until the retry. */
    String reason(Exception e) {
        if (e instanceof Refused) return e.getMessage();
        if (e instanceof IOException) {
            token = null;
            state = State.OFFLINE;
            retryAt = System.currentTimeMillis() + RETRY_MS;
            return "MelneTra services are not reachable right now";
        }
        LOGGER.warn("Backend request failed", e);
        return "Request failed";
    }

    /** The server said no; the message is its reason. */
    static final class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }
}
