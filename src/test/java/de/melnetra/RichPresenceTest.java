/*
 * Acts as the Discord side of the IPC socket. listen binds a Unix socket and serves each client on
 * its own daemon thread, reading frames and answering them through a Script. Each connection and
 * its frames are queued for the test thread to poll. A test starts a client, through the Launcher
 * or by building DiscordIpc itself, then finds its own connection by client id or by activity
 * start time and checks the frames it sent. stop shuts the client down before closing the socket,
 * so the client's last frames still arrive.
 */
package de.melnetra;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.melnetra.discord.DiscordIpc;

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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * Rich Presence against a scripted Discord on the IPC socket (in the folder Surefire sets as
 * {@code XDG_RUNTIME_DIR}): the activity set at the start arrives and shutdown clears it, then the
 * rules {@link DiscordIpc} rests on. Clients started by other tests in this JVM may connect too;
 * they are told apart by their handshake's client id or their activity's start time.
 */
class RichPresenceTest {

    /**
     * These op codes are the first little-endian int of each frame's 8-byte header.
     */
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;
    /** Queued when a connection ends. */
    private static final int EOF = -1;

    /**
     * serve threads add to this after each handshake; the test thread takes entries out, and
     * skipped ones are consumed.
     */
    private final BlockingQueue<Conn> connections = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write, because the accept thread adds to it while stop may be iterating it.
     */
    private final List<SocketChannel> open = new CopyOnWriteArrayList<>();
    private ServerSocketChannel server;
    private Path socket;
    private DiscordIpc ipc;

    @AfterEach
    void stop() throws IOException {
        // The client is shut down first, while the socket is still served, so its clear can be
        // answered. Closing the server then ends the accept loop, and closing the channels ends
        // the serve threads.
        if (ipc != null) ipc.shutdown();
        server.close();
        for (SocketChannel channel : open) channel.close();
        // Removes the socket file so that the next test can bind the same path.
        Files.deleteIfExists(socket);
    }

    @Test
    void activitySetAtTheStartReachesDiscordAndShutdownClearsIt() throws Exception {
        listen(RichPresenceTest::discord);
        // The loop below skips activities that started before this moment, which belong to clients
        // from earlier tests.
        long start = System.currentTimeMillis();
        new Launcher("Steve", UUID.randomUUID());
        ipc = MelneTra.get().discord;

        Conn conn;
        JsonObject activity;
        do {
            // Any client id is accepted here; the first frame after the handshake carries the
            // activity.
            conn = connection(null);
            activity = conn.frame().json().getAsJsonObject("args").getAsJsonObject("activity");
        } while (activity.getAsJsonObject("timestamps").get("start").getAsLong() < start);
        assertTrue(activity.get("details").getAsString().contains("MelneTra"), activity.toString());

        ipc.shutdown();
        // No wait: shutdown returns only after the clear was answered.
        assertClear(conn.frames().poll());
    }

    @Test
    void refusedHandshakeSendsNothingAndWaitsForTheCooldown() throws Exception {
        // The peer answers the handshake with a close carrying code 4000 and never sends READY.
        listen((conn, frame) -> conn.write(OP_CLOSE, "{\"code\":4000,\"message\":\"Invalid Client ID\"}"));
        start("refused");
        // EOF as the first frame means the client closed the connection without sending any
        // command.
        assertEquals(EOF, connection("refused").frame().op());
        // A new activity wakes the client at once, yet it does not connect again.
        ipc.setActivity(activity("again"));
        // No new connection with this id within 500 ms counts as no reconnect.
        assertNull(connection("refused", 500));
    }

    @Test
    void pingIsAnsweredWithAPongThatEchoesIt() throws Exception {
        listen((conn, frame) -> {
            // The ping is written before the activity reply, so it reaches the client ahead of
            // that reply.
            if (frame.op() == OP_FRAME) conn.write(OP_PING, "{\"n\":42}");
            discord(conn, frame);
        });
        start("ping");
        Conn conn = connection("ping");
        // The queue holds the activity frame first, then the client's pong.
        assertEquals(OP_FRAME, conn.frame().op());
        Frame pong = conn.frame();
        assertEquals(OP_PONG, pong.op());
        assertEquals("{\"n\":42}", pong.json().toString());
    }

    @Test
    void rejectedActivityKeepsTheConnectionAndCountsAsShown() throws Exception {
        listen((conn, frame) -> {
            // The activity is rejected with an ERROR event, but the connection stays open.
            if (frame.op() == OP_FRAME) conn.write(OP_FRAME, reply(frame, "ERROR"));
            else discord(conn, frame);
        });
        start("rejected");
        Conn conn = connection("rejected");
        assertEquals(OP_FRAME, conn.frame().op());
        ipc.shutdown();
        // Next on the same connection comes the clear: no drop, no re-send, and something to clear.
        assertClear(conn.frames().poll());
    }

    @Test
    void frameLengthOverTheCapDropsTheConnection() throws Exception {
        listen((conn, frame) -> {
            // The header claims one byte more than 1 << 20 and no payload follows, so the client
            // can act only on the length.
            if (frame.op() == OP_FRAME) conn.write(OP_FRAME, (1 << 20) + 1, new byte[0]);
            else discord(conn, frame);
        });
        start("too-long");
        Conn conn = connection("too-long");
        assertEquals(OP_FRAME, conn.frame().op());
        // EOF right after the activity means the client closed the connection on that header.
        assertEquals(EOF, conn.frame().op());
    }

    private void start(String applicationId) {
        // Tests find their connection by this id, which the client is expected to send as its
        // handshake client_id; it is also the activity's details.
        ipc = new DiscordIpc(applicationId);
        ipc.setActivity(activity(applicationId));
    }

    private static JsonObject activity(String details) {
        JsonObject activity = new JsonObject();
        activity.addProperty("details", details);
        return activity;
    }

    private static void assertClear(Frame frame) {
        assertNotNull(frame, "no clear");
        assertEquals(OP_FRAME, frame.op(), "no clear");
        // A clear is a command whose args have no activity.
        assertFalse(frame.json().getAsJsonObject("args").has("activity"), frame.json().toString());
    }

    // --- the scripted Discord ------------------------------------------------------------------

    /** One IPC frame: the op and its json payload. */
    private record Frame(int op, JsonObject json) {}

    /** How the peer answers each frame it reads. */
    private interface Script {
        void answer(Conn conn, Frame frame) throws IOException;
    }

    /** One client connection; its frames after the handshake queue up, then {@link #EOF}. */
    private record Conn(SocketChannel channel, String clientId, BlockingQueue<Frame> frames) {

        Frame frame() throws InterruptedException {
            // Waits up to 5 s; a missing frame fails the test, naming the client id.
            Frame frame = frames.poll(5, SECONDS);
            assertNotNull(frame, "no frame from " + clientId);
            return frame;
        }

        void write(int op, String json) throws IOException {
            byte[] payload = json.getBytes(StandardCharsets.UTF_8);
            write(op, payload.length, payload);
        }

        /**
         * The length is written as given rather than taken from the payload, so a test can send a
         * header that claims more bytes than follow.
         */
        void write(int op, int length, byte[] payload) throws IOException {
            // 8-byte header of op and length, both little-endian ints, then the payload.
            ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            // flip readies the buffer for writing out, and the loop after it repeats because a
            // channel write may send only part of it.
            frame.putInt(op).putInt(length).put(payload).flip();
            while (frame.hasRemaining()) channel.write(frame);
        }
    }

    /** Answers as Discord does: READY to the handshake, a reply with the nonce to each command. */
    private static void discord(Conn conn, Frame frame) throws IOException {
        // Only the handshake gets READY; ops other than handshake and frame get no answer.
        if (frame.op() == OP_HANDSHAKE) conn.write(OP_FRAME, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\"}");
        if (frame.op() == OP_FRAME) conn.write(OP_FRAME, reply(frame, null));
    }

    private static String reply(Frame frame, String evt) {
        JsonObject reply = new JsonObject();
        reply.addProperty("cmd", "SET_ACTIVITY");
        reply.addProperty("evt", evt);
        // The reply carries the command's nonce; evt is null for a success and ERROR for a
        // rejection.
        reply.add("nonce", frame.json().get("nonce"));
        return reply.toString();
    }

    private void listen(Script script) throws IOException {
        Path dir = Path.of(System.getenv("XDG_RUNTIME_DIR"));
        Files.createDirectories(dir);
        socket = dir.resolve("discord-ipc-0");
        // Deleting first lets bind succeed when an earlier run left the socket file behind.
        Files.deleteIfExists(socket);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        daemon(() -> {
            try {
                while (true) {
                    SocketChannel channel = server.accept();
                    open.add(channel);
                    // One daemon thread per client, so a stuck client never blocks accepts and no
                    // peer thread keeps the JVM alive.
                    daemon(() -> serve(channel, script));
                }
            } catch (IOException closed) {
                // The test is over.
            }
        });
    }

    private void serve(SocketChannel channel, Script script) {
        Conn conn = null;
        try {
            Frame hello = read(channel);
            // The handshake's client_id names the connection, so tests can pick out their own
            // client.
            conn = new Conn(channel, hello.json().get("client_id").getAsString(), new LinkedBlockingQueue<>());
            script.answer(conn, hello);
            // Added only after the handshake is answered, so a test that gets the connection knows
            // the answer has been written.
            connections.add(conn);
            while (true) {
                Frame frame = read(channel);
                // Queued before it is answered, so a frame the client saw answered is already here.
                conn.frames().add(frame);
                script.answer(conn, frame);
            }
        } catch (IOException | RuntimeException e) {
            // Ends the queue with an EOF marker on a disconnect or unreadable data; if the
            // handshake itself failed, there is no Conn and nothing is queued.
            if (conn != null) conn.frames().add(new Frame(EOF, null));
        }
    }

    /** The next connection that shook hands as {@code clientId} (any when null); others are skipped. */
    private Conn connection(String clientId) throws InterruptedException {
        Conn conn = connection(clientId, 5_000);
        assertNotNull(conn, "no connection from " + clientId);
        return conn;
    }

    private Conn connection(String clientId, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls with the time left, so the whole search shares one deadline; connections from
        // other clients are taken off the queue and discarded.
        for (Conn conn; (conn = connections.poll(end - System.currentTimeMillis(), MILLISECONDS)) != null; ) {
            if (clientId == null || clientId.equals(conn.clientId())) return conn;
        }
        return null;
    }

    private static Frame read(SocketChannel channel) throws IOException {
        ByteBuffer head = fill(channel, 8);
        int op = head.getInt();
        // The second header int is the payload length; the payload is decoded as UTF-8 and must
        // parse as a JSON object.
        String json = StandardCharsets.UTF_8.decode(fill(channel, head.getInt())).toString();
        return new Frame(op, JsonParser.parseString(json).getAsJsonObject());
    }

    private static ByteBuffer fill(SocketChannel channel, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            // A negative read count means end of stream; it is raised as an IOException so that
            // serve queues EOF.
            if (channel.read(buffer) < 0) throw new IOException("closed");
        }
        // Flipped so that the caller reads from the start.
        return buffer.flip();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "Discord-Peer");
        thread.setDaemon(true);
        thread.start();
    }
}
