// Stand-in for the MelneTra backend server, which can't be had here: players, friends and chat, in memory.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The backend the client talks to. Every call is a POST with a JSON body and a JSON reply; all but
 * {@code /login} carry {@code Authorization: Bearer <token>}. A refusal is a 4xx status with
 * {@code {"error": reason}}.
 * <ul>
 * <li>{@code /login {name, uuid}} -> {@code {token}}; {@code /logout}</li>
 * <li>{@code /friends} -> {@code {friends, incoming, outgoing, maxFriends, onlineCount, unread: {uuid: n}}}</li>
 * <li>{@code /requests/send {name}}, {@code /requests/accept|decline|cancel {uuid}}, {@code /friends/remove {uuid}}</li>
 * <li>{@code /messages {uuid, before?, after?}} -> {@code {messages (oldest first), hasMore}}, marks the chat read;
 * {@code /messages/send {uuid, content}} -> the message</li>
 * </ul>
 */
public final class BackendServer {

    static final int MAX_FRIENDS = 100;
    static final int PAGE = 20;
    static final long ONLINE_MS = 60_000;
    private static final Gson GSON = new Gson();

    /** A friend or a request as the client reads it. */
    private record Entry(String uuid, String username, boolean online, String since) {
    }

    /** A chat message; ids grow, so they order and page the chat. */
    private record Message(long id, String from, String to, String content, String sentAt) {
    }

    /** A reply with a 4xx status. */
    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private final Map<String, String> names = new HashMap<>();
    private final Map<String, Long> seen = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** Keyed by [from, to]. */
    private final Map<List<String>, Instant> requests = new LinkedHashMap<>();
    private final Map<Set<String>, Instant> friendships = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    /** Keyed by [reader, other]: the last message id that reader has seen from that chat. */
    private final Map<List<String>, Long> read = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("MelneTra stand-in backend on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        BackendServer backend = new BackendServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = route(exchange.getRequestURI().getPath(), auth == null ? "" : auth.replace("Bearer ", ""), body);
            }
        } catch (Refusal r) {
            status = r.status;
            reply = Map.of("error", r.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = Map.of("error", "Bad request");
        }
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object route(String path, String token, JsonObject in) {
        if (path.equals("/login")) {
            String uuid = in.get("uuid").getAsString();
            // The name follows the player's latest login, as names can change.
            names.put(uuid, in.get("name").getAsString());
            seen.put(uuid, System.currentTimeMillis());
            String t = UUID.randomUUID().toString();
            tokens.put(t, uuid);
            return Map.of("token", t);
        }
        String me = tokens.get(token);
        if (me == null) throw new Refusal(401, "Not logged in");
        seen.put(me, System.currentTimeMillis());
        String other = in.has("uuid") ? in.get("uuid").getAsString() : null;
        switch (path) {
            case "/logout" -> {
                tokens.remove(token);
                seen.remove(me);
            }
            case "/friends" -> {
                return friends(me);
            }
            case "/requests/send" -> sendRequest(me, in.get("name").getAsString());
            case "/requests/accept" -> {
                if (!requests.containsKey(List.of(other, me))) throw new Refusal(404, "That request is gone");
                if (count(me) >= MAX_FRIENDS || count(other) >= MAX_FRIENDS) {
                    throw new Refusal(409, "A friend list is full (" + MAX_FRIENDS + ")");
                }
                requests.remove(List.of(other, me));
                friendships.put(Set.of(me, other), Instant.now());
            }
            case "/requests/decline" -> undo(requests.remove(List.of(other, me)), "That request is gone");
            case "/requests/cancel" -> undo(requests.remove(List.of(me, other)), "That request is gone");
            case "/friends/remove" -> undo(friendships.remove(Set.of(me, other)), "You are not friends");
            case "/messages" -> {
                return page(me, other, in);
            }
            case "/messages/send" -> {
                friendsOnly(me, other);
                Message m = new Message(messages.size() + 1, me, other, in.get("content").getAsString(),
                        Instant.now().toString());
                messages.add(m);
                return m;
            }
            default -> throw new Refusal(404, "No such call");
        }
        return Map.of();
    }

    private void sendRequest(String me, String name) {
        String to = names.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(name))
                .map(Map.Entry::getKey).findFirst()
                .orElseThrow(() -> new Refusal(404, name + " has not used MelneTra. Both players need MelneTra"));
        String them = names.get(to);
        if (to.equals(me)) throw new Refusal(409, "You can't add yourself");
        if (friendships.containsKey(Set.of(me, to))) throw new Refusal(409, "You are already friends with " + them);
        if (requests.containsKey(List.of(me, to))) throw new Refusal(409, "You already sent " + them + " a request");
        if (requests.containsKey(List.of(to, me))) {
            throw new Refusal(409, them + " already sent you a request; accept it below");
        }
        if (count(me) >= MAX_FRIENDS) throw new Refusal(409, "Your friend list is full (" + MAX_FRIENDS + ")");
        requests.put(List.of(me, to), Instant.now());
    }

    private static void undo(Object removed, String reason) {
        if (removed == null) throw new Refusal(404, reason);
    }

    private void friendsOnly(String me, String other) {
        if (!friendships.containsKey(Set.of(me, other))) throw new Refusal(403, "You can only chat with friends");
    }

    private int count(String uuid) {
        return (int) friendships.keySet().stream().filter(k -> k.contains(uuid)).count();
    }

    private Entry entry(String uuid, Instant since) {
        Long last = seen.get(uuid);
        boolean online = last != null && System.currentTimeMillis() - last < ONLINE_MS;
        return new Entry(uuid, names.get(uuid), online, since.toString());
    }

    private Map<String, Object> friends(String me) {
        List<Entry> friends = new ArrayList<>();
        friendships.forEach((pair, since) -> {
            if (pair.contains(me)) friends.add(entry(pair.stream().filter(u -> !u.equals(me)).findFirst().get(), since));
        });
        List<Entry> incoming = new ArrayList<>();
        List<Entry> outgoing = new ArrayList<>();
        requests.forEach((key, sent) -> {
            if (key.get(1).equals(me)) incoming.add(entry(key.get(0), sent));
            if (key.get(0).equals(me)) outgoing.add(entry(key.get(1), sent));
        });
        Map<String, Integer> unread = new HashMap<>();
        for (Message m : messages) {
            if (m.to.equals(me) && m.id > read.getOrDefault(List.of(me, m.from), 0L)) unread.merge(m.from, 1, Integer::sum);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("friends", friends);
        out.put("incoming", incoming);
        out.put("outgoing", outgoing);
        out.put("maxFriends", MAX_FRIENDS);
        out.put("onlineCount", friends.stream().filter(Entry::online).count());
        out.put("unread", unread);
        return out;
    }

    /** The newest page, the page before {@code before}, or everything after {@code after}. */
    private Map<String, Object> page(String me, String other, JsonObject in) {
        friendsOnly(me, other);
        long before = in.has("before") ? in.get("before").getAsLong() : Long.MAX_VALUE;
        long after = in.has("after") ? in.get("after").getAsLong() : 0;
        List<Message> chat = messages.stream()
                .filter(m -> m.from.equals(me) && m.to.equals(other) || m.from.equals(other) && m.to.equals(me))
                .toList();
        List<Message> picked = chat.stream().filter(m -> m.id < before && m.id > after).toList();
        boolean hasMore = !in.has("after") && picked.size() > PAGE;
        if (hasMore) picked = picked.subList(picked.size() - PAGE, picked.size());
        if (!chat.isEmpty()) read.put(List.of(me, other), chat.get(chat.size() - 1).id);
        return Map.of("messages", picked, "hasMore", hasMore);
    }
}
