/*
 * Keeps each friend's chat as a Conversation and fetches messages through the Backend's worker.
 * open() and loadOlder() run on the client thread, queue fetches with submit, and get results back
 * through deliver. On each tick the worker reads the volatile open field and polls that chat at
 * most every three seconds with an after-cursor, so only new messages come in. Every change to a
 * Conversation goes through change(), which raises its version.
 */
package de.melnetra.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Chat with friends: one {@link Conversation} per friend, the open one polled for new messages,
 * and the unread counts that come with each friends refresh. The conversations and counts are
 * changed on the client thread only.
 */
public final class FriendChat {

    private static final long POLL_MS = 3_000;

    private final Backend backend;
    /**
     * Created on first use and kept until clear(), so a closed conversation keeps its loaded
     * messages.
     */
    private final Map<String, Conversation> conversations = new HashMap<>();
    /**
     * Replaced whole by each friends refresh; a UUID that is missing from it has no unread
     * messages.
     */
    private Map<String, Integer> unread = new HashMap<>();
    private volatile Conversation open;
    /**
     * Used only on the worker; the poll queued by open() resets it as well.
     */
    private long polledAt;

    FriendChat(Backend backend) {
        this.backend = backend;
    }

    /** The player as the server knows them. */
    public static String selfUuid() {
        return Minecraft.getInstance().getUser().getProfileId().toString();
    }

    /** Loads the newest messages (or those since the last load) and keeps the chat polled. */
    public void open(String uuid) {
        Conversation c = conversation(uuid);
        open = c;
        unread.remove(uuid);
        // The loading flag is set only before the first page; when the chat is opened again, it
        // shows the held messages while the poll fetches newer ones.
        if (!c.loaded) c.change(() -> c.loading = true);
        // Queued at once instead of waiting for the tick, so the chat loads right away.
        backend.submit(() -> poll(c));
    }

    public void close() {
        open = null;
    }

    public Conversation conversation(String uuid) {
        // Returns the same object for a UUID until clear(), so a view can keep it and watch its
        // version.
        return conversations.computeIfAbsent(uuid, Conversation::new);
    }

    public int unread(String uuid) {
        return unread.getOrDefault(uuid, 0);
    }

    /** Fetches the page before the oldest loaded message. */
    public void loadOlder(String uuid) {
        Conversation c = conversation(uuid);
        // An empty chat has nothing to page back from, and a running load is not started twice.
        // Example: with ids 120 to 170 held, the request asks for messages before 120 and puts
        // them in front.
        if (c.loading || c.messages.isEmpty()) return;
        long before = c.messages.get(0).id();
        c.change(() -> c.loading = true);
        backend.submit(() -> fetch(c, Map.of("uuid", uuid, "before", before), true));
    }

    public void send(String uuid, String text, Runnable ok, Consumer<String> error) {
        Conversation c = conversation(uuid);
        // The reply is the stored message; if a poll already added it, add skips it, because its
        // id is not above the last held one.
        backend.submit(() -> {
            try {
                Models.ChatMessage m = Backend.GSON.fromJson(
                        backend.call("/messages/send", Map.of("uuid", uuid, "content", text)), Models.ChatMessage.class);
                backend.deliver(() -> {
                    c.add(List.of(m), false);
                    ok.run();
                });
            } catch (Exception e) {
                String reason = backend.reason(e);
                backend.deliver(() -> error.accept(reason));
            }
        });
    }

    /** Worker: polls the open conversation every few seconds. */
    void tick(long now) {
        Conversation c = open;
        // Runs only while logged in, since Backend.tick returns before calling it when there is no
        // token.
        if (c != null && now - polledAt >= POLL_MS) poll(c);
    }

    void setUnread(Map<String, Integer> counts) {
        // The open chat is read as it arrives, whatever the snapshot counted.
        Conversation c = open;
        if (c != null) counts.remove(c.uuid);
        // Called through deliver on the client thread with the new map built by refresh, so
        // removing an entry from it affects nothing else.
        unread = counts;
    }

    void clear() {
        // Called on logout; a chat that was open is no longer polled.
        conversations.clear();
        unread = new HashMap<>();
        open = null;
    }

    /** Worker: the newest page when nothing is loaded yet, else what came after the last message. */
    private void poll(Conversation c) {
        polledAt = System.currentTimeMillis();
        List<Models.ChatMessage> have = c.messages;
        // Example: with last held id 57 the request asks for messages after 57; with none held it
        // asks for the newest page.
        fetch(c, have.isEmpty() ? Map.of("uuid", c.uuid)
                : Map.of("uuid", c.uuid, "after", have.get(have.size() - 1).id()), false);
    }

    private void fetch(Conversation c, Map<String, Object> query, boolean older) {
        try {
            JsonObject reply = backend.call("/messages", query).getAsJsonObject();
            // The reply must hold messages and hasMore; a missing field throws and is handled as a
            // failure below.
            Models.ChatMessage[] page = Backend.GSON.fromJson(reply.get("messages"), Models.ChatMessage[].class);
            boolean hasMore = reply.get("hasMore").getAsBoolean();
            // Only a page counted back from the newest or from a cursor says if older ones remain.
            boolean paged = !query.containsKey("after");
            backend.deliver(() -> {
                if (paged) c.hasMore = hasMore;
                // older is true only for loadOlder, which puts the page in front.
                c.add(List.of(page), older);
            });
        } catch (Exception e) {
            String reason = backend.reason(e);
            // The held messages stay; only the error shows and loading ends.
            backend.deliver(() -> c.change(() -> {
                c.error = reason;
                c.loading = false;
            }));
        }
    }

    /** The loaded part of one chat, oldest message first. */
    public static final class Conversation {
        private final String uuid;
        // Replaced, never changed in place, so the worker can read it to know where to go on.
        private volatile List<Models.ChatMessage> messages = List.of();
        /**
         * True after the first successful page, even an empty one.
         */
        private boolean loaded;
        private boolean hasMore;
        private boolean loading;
        private String error;
        /**
         * Counts every edit; a reader that saved the last value sees it change after any update.
         */
        private int version;

        Conversation(String uuid) {
            this.uuid = uuid;
        }

        public int version() {
            return version;
        }

        public List<Models.ChatMessage> messages() {
            return messages;
        }

        public boolean hasMore() {
            return hasMore;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public String error() {
            return error;
        }

        private void change(Runnable edit) {
            edit.run();
            version++;
        }

        /** Adds a page before or after the loaded messages, skipping any already held. */
        private void add(List<Models.ChatMessage> page, boolean older) {
            List<Models.ChatMessage> next = new ArrayList<>(messages);
            long first = next.isEmpty() ? Long.MAX_VALUE : next.get(0).id();
            long last = next.isEmpty() ? Long.MIN_VALUE : next.get(next.size() - 1).id();
            // fresh keeps the page's order, so a page must arrive oldest first for the list to
            // stay sorted. Example: with ids 10 to 20 held, a newer page of 18 to 23 adds 21, 22
            // and 23, while an older page keeps only ids below 10.
            List<Models.ChatMessage> fresh = page.stream().filter(m -> older ? m.id() < first : m.id() > last).toList();
            next.addAll(older ? 0 : next.size(), fresh);
            change(() -> {
                // A new unmodifiable list is written to the volatile field, so the worker reads
                // either the whole old list or the whole new one.
                messages = List.copyOf(next);
                loaded = true;
                loading = false;
                error = null;
            });
        }
    }
}
