/*
 * Plain records that Gson fills from the server's JSON by component name; Backend reads Friends
 * from /friends, and FriendChat reads ChatMessage values from /messages and /messages/send.
 */
package de.melnetra.backend;

import java.util.List;

/**
 * The backend's data as it arrives in JSON. Players are named by their UUID string; times are ISO
 * instants.
 */
public final class Models {

    private Models() {
    }

    /** A friend, or the other side of a request; {@code since} is when the friendship or request began. */
    public record Friend(String uuid, String username, boolean online, String since) {
    }

    /** One snapshot of the friend list and the open requests. */
    public record Friends(List<Friend> friends, List<Friend> incoming, List<Friend> outgoing,
                          int maxFriends, int onlineCount) {
    }

    /** A chat message; {@code id} grows with each message and is the paging cursor. */
    public record ChatMessage(long id, String from, String content, String sentAt) {
    }
}
