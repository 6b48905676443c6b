// Stand-in for the Discord desktop app's local IPC endpoint, which shows the Rich Presence it is given.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Listens on the Unix socket {@code discord-ipc-0} and speaks the IPC frames
 * ({@code <op int32 LE><length int32 LE><json>}): answers the handshake with READY, each
 * SET_ACTIVITY with a reply carrying its nonce and each ping with a pong, and prints each
 * activity it is given and each clear. Runs until killed.
 */
public final class DiscordServer {

    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;

    public static void main(String[] args) throws IOException {
        // The first folder the client looks in.
        String dir = System.getenv("XDG_RUNTIME_DIR");
        // Only XDG_RUNTIME_DIR or java.io.tmpdir is used, and only the name discord-ipc-0 is
        // bound, unlike Discord, which moves on to discord-ipc-1 through discord-ipc-9 when a name
        // is taken.
        Path socket = Path.of(dir != null ? dir : System.getProperty("java.io.tmpdir"), "discord-ipc-0");
        // A socket file left by an earlier run would make the bind fail.
        Files.deleteIfExists(socket);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        System.out.println("Discord stand-in listening on " + socket);
        while (true) {
            SocketChannel client = server.accept();
            new Thread(() -> serve(client), "Discord-Client").start();
        }
    }

    private static void serve(SocketChannel client) {
        try (client) {
            while (true) {
                ByteBuffer head = read(client, 8);
                int op = head.getInt();
                JsonElement payload = JsonParser.parseString(
                        StandardCharsets.UTF_8.decode(read(client, head.getInt())).toString());
                // The handshake's payload is never checked here, unlike Discord, which rejects an
                // invalid client_id and closes the connection.
                if (op == OP_HANDSHAKE) {
                    JsonObject ready = new JsonObject();
                    ready.addProperty("cmd", "DISPATCH");
                    ready.addProperty("evt", "READY");
                    JsonObject data = new JsonObject();
                    // READY carries only v here, unlike Discord, whose READY data also holds
                    // config and the user.
                    data.addProperty("v", 1);
                    ready.add("data", data);
                    write(client, OP_FRAME, ready);
                } else if (op == OP_FRAME && "SET_ACTIVITY".equals(payload.getAsJsonObject().get("cmd").getAsString())) {
                    JsonObject frame = payload.getAsJsonObject();
                    // A SET_ACTIVITY without an activity clears the presence.
                    JsonElement activity = frame.getAsJsonObject("args").get("activity");
                    System.out.println(activity == null ? "activity cleared" : "activity: " + activity);
                    JsonObject reply = new JsonObject();
                    reply.addProperty("cmd", "SET_ACTIVITY");
                    reply.add("nonce", frame.get("nonce"));
                    reply.add("data", activity);
                    write(client, OP_FRAME, reply);
                } else if (op == OP_PING) {
                    write(client, OP_PONG, payload);
                } else if (op == OP_CLOSE) {
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // The client went away or sent a frame that cannot be read: this connection ends.
        }
    }

    /** Reads exactly {@code length} bytes, little-endian. */
    private static ByteBuffer read(SocketChannel channel, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) throw new IOException("closed");
        }
        return buffer.flip();
    }

    private static void write(SocketChannel channel, int op, JsonElement json) throws IOException {
        byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(op).putInt(payload.length).put(payload).flip();
        while (frame.hasRemaining()) channel.write(frame);
    }
}
