package de.melnetra.discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The wire protocol behind Rich Presence: a tiny RPC client for Discord's IPC pipe.
 *
 * <ul>
 *   <li>Discord listens on a local pipe: a named pipe on Windows
 *       ({@code \\.\pipe\discord-ipc-0} … {@code -9}) or a Unix socket in the runtime or temp dir
 *       elsewhere ({@code discord-ipc-0} … {@code -9}).
 *   <li>Every message is a frame: {@code <opcode:int32-le><length:int32-le><json payload>}.
 *   <li>A connection opens with a HANDSHAKE carrying the application id (OP 0), after which
 *       commands are sent as {@code SET_ACTIVITY} frames (OP 1); ping frames (OP 3) from Discord
 *       are answered with pongs (OP 4).
 * </ul>
 *
 * <p>All I/O lives on one daemon thread: {@link #setActivity} only swaps the desired activity
 * and wakes it. The thread connects lazily (with a cooldown between attempts), writes a frame when
 * the activity actually changed and a minimum gap has passed, and reads Discord's answers. Any
 * failure just drops the connection; it reconnects on the next good activity.
 */
public final class DiscordIpc {

    /**
     * Logs under the shared client logger name rather than this class's name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("MelneTra");

    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;

    /** Pause between connection attempts while Discord is not running. */
    private static final long RECONNECT_DELAY = 15_000L;

    /** Minimum time between two activity writes. */
    private static final long MIN_UPDATE_GAP = 4_000L;

    private final String applicationId;
    private final Object lock = new Object();
    /** The activity to show, or {@code null} for "clear". */
    private JsonObject wanted;
    private boolean running = true;
    private final Thread thread;

    public DiscordIpc(String applicationId) {
        this.applicationId = applicationId;
        thread = new Thread(this::run, "MelneTra-Discord");
        thread.setDaemon(true);
        thread.start();
    }

    /** Schedules {@code activity} (full activity json) to be shown; {@code null} clears it. */
    public void setActivity(JsonObject activity) {
        synchronized (lock) {
            // Equal content is skipped so the worker is not woken for nothing. The deep copy means
            // later changes to the caller's object cannot alter what is compared or sent.
            if (Objects.equals(activity, wanted)) return;
            wanted = activity == null ? null : activity.deepCopy();
            lock.notifyAll();
        }
    }

    /** Clears the activity and stops the thread, waiting up to two seconds for the clear. */
    public void shutdown() {
        synchronized (lock) {
            running = false;
            wanted = null;
            lock.notifyAll();
        }
        try {
            // A shutdown hook must not return before the clear is written; the bound keeps a
            // Discord that does not answer from holding up the exit.
            thread.join(2_000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        Pipe pipe = null;
        // sent holds the same copy that was written, and setActivity only replaces wanted and
        // never mutates it, so equals against it is a stable content comparison.
        JsonObject sent = null; // the activity currently on Discord's side (null = nothing shown)
        // Tracks whether anything was written on this connection, so clearing an idle connection
        // costs no frame.
        boolean sentSomething = false;
        long nextConnect = 0L;
        long lastSend = 0L;

        while (true) {
            JsonObject target;
            boolean alive;
            synchronized (lock) {
                target = wanted;
                alive = running;
            }

            try {
                if (target == null || !alive) {
                    // Clear the presence and drop the connection. The clear only costs a frame
                    // when there was something to clear.
                    if (pipe != null) {
                        if (sentSomething) send(pipe, null);
                        pipe.close();
                        pipe = null;
                        sent = null;
                        sentSomething = false;
                    }
                    // Shutdown waits (up to two seconds) for this thread to end after the clear
                    // frame, so the presence does not stay visible after shutdown.
                    if (!alive) return;
                } else {
                    long now = System.currentTimeMillis();
                    if (pipe == null && now >= nextConnect) {
                        // The cooldown is set before trying, so a failed attempt at t=0 is only
                        // retried at t >= 15000 ms.
                        nextConnect = now + RECONNECT_DELAY;
                        pipe = connect();
                        sent = null; // a fresh connection shows nothing yet
                    }
                    // A throttled change is not lost: wanted still equals target, so the loop
                    // wakes every second and sends once the gap has passed. Sent at 10000 and
                    // changed at 11000 means it goes out on the first pass at or after 14000.
                    if (pipe != null && !target.equals(sent) && now - lastSend >= MIN_UPDATE_GAP) {
                        send(pipe, target);
                        sent = target;
                        sentSomething = true;
                        lastSend = now;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Connection trouble: drop the pipe and reconnect later.
                if (e instanceof IOException) LOGGER.debug("Discord RPC connection lost: {}", e.toString());
                else LOGGER.warn("Discord RPC error", e);
                // nextConnect is left as is, so a connection that lived longer than
                // RECONNECT_DELAY is retried on the next pass.
                if (pipe != null) pipe.close();
                pipe = null;
                sent = null;
                sentSomething = false;
            }

            synchronized (lock) {
                // Waits only when nothing changed during the I/O above, because a notifyAll sent
                // while the thread was busy is not seen. The one-second timeout re-runs the
                // connect cooldown and update-gap checks.
                if (running && Objects.equals(wanted, target)) {
                    try {
                        lock.wait(1_000L);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread without sending a clear.
                        return;
                    }
                }
            }
        }
    }

    /** Opens and handshakes a pipe to the first responding Discord instance. */
    private Pipe connect() {
        // Discord instances use indices 0 to 9, and the first one that answers is used.
        for (int i = 0; i < 10; i++) {
            Pipe pipe = Pipe.open(i);
            if (pipe == null) continue;
            try {
                JsonObject handshake = new JsonObject();
                handshake.addProperty("v", 1);
                handshake.addProperty("client_id", applicationId);
                pipe.write(OP_HANDSHAKE, handshake);

                // A CLOSE frame in answer to the handshake means Discord refused the connection.
                Frame answer = pipe.read();
                if (answer.op == OP_CLOSE) {
                    LOGGER.warn("Discord refused the Rich Presence connection: {}", answer.json);
                    pipe.close();
                    // A refusal stops the search instead of trying the next index, and the next
                    // attempt waits for the cooldown.
                    return null;
                }
                LOGGER.info("Connected to Discord (IPC pipe {})", i);
                return pipe;
            } catch (IOException | RuntimeException e) {
                // A failed handshake on this index falls through to the next one.
                pipe.close();
            }
        }
        return null;
    }

    /** Sends one SET_ACTIVITY frame (the payload may be {@code null} to clear). */
    private void send(Pipe pipe, JsonObject activity) throws IOException {
        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        if (activity != null) args.add("activity", activity);
        JsonObject frame = new JsonObject();
        frame.addProperty("cmd", "SET_ACTIVITY");
        frame.add("args", args);
        // A random nonce lets the matching reply be told apart from events and other replies.
        String nonce = UUID.randomUUID().toString();
        frame.addProperty("nonce", nonce);

        pipe.write(OP_FRAME, frame);

        // Read until the nonce matches (pings are ponged along the way, other frames are
        // dropped). Give up after eight frames.
        for (int i = 0; i < 8; i++) {
            Frame answer = pipe.read();
            if (answer.op == OP_PING) {
                // The pong echoes the ping payload.
                pipe.write(OP_PONG, answer.json);
            } else if (answer.op == OP_CLOSE) {
                throw new IOException("Discord closed the connection: " + answer.json);
            } else if (answer.json != null && nonce.equals(string(answer.json, "nonce"))) {
                if ("ERROR".equals(string(answer.json, "evt"))) {
                    // A rejection is only logged. The caller still records it as sent, so it is
                    // not retried until the activity changes.
                    LOGGER.warn("Discord rejected the activity: {}", answer.json.get("data"));
                }
                return;
            }
        }
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // Returns null for a missing key, JSON null, an array or an object.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    // --- frames --------------------------------------------------------------------------------

    private record Frame(int op, JsonObject json) {}

    /** One end of the IPC channel (a Windows named pipe or a Unix socket). */
    private abstract static class Pipe implements Closeable {

        /** Opens {@code discord-ipc-<index>}; {@code null} when that instance does not exist. */
        static Pipe open(int index) {
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) {
                try {
                    // Opening the named pipe as a file fails when no instance listens on this
                    // index.
                    return new WindowsPipe(new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + index, "rw"));
                } catch (IOException e) {
                    return null;
                }
            }
            // Unix: the socket lives in the runtime or temp dir, with a few special cases
            // (flatpak/snap). Only sockets owned by the current user are connected to, since
            // shared directories such as /tmp may hold another user's socket.
            String me = System.getProperty("user.name");
            // Checked in this order, and the first socket that is owned and connectable wins.
            for (String base : new String[]{
                    System.getenv("XDG_RUNTIME_DIR"),
                    System.getenv("TMPDIR"),
                    System.getenv("TMP"),
                    System.getenv("TEMP"),
                    "/tmp"
            }) {
                if (base == null) continue;
                for (String sub : new String[]{"", "app/com.discordapp.Discord/", "snap.discord/"}) {
                    Path socket = Path.of(base, sub + "discord-ipc-" + index);
                    if (!Files.exists(socket)) continue;
                    try {
                        // If user.name is unset, the ownership check is skipped. An owner lookup
                        // that fails or is not supported skips this socket.
                        if (me != null && !me.equals(Files.getOwner(socket).getName())) continue;
                    } catch (IOException | UnsupportedOperationException e) {
                        continue;
                    }
                    try {
                        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
                        channel.connect(UnixDomainSocketAddress.of(socket));
                        return new UnixPipe(channel);
                    } catch (IOException ignored) {
                    }
                }
            }
            return null;
        }

        /** Writes the whole buffer. */
        abstract void writeBytes(byte[] data) throws IOException;

        /** Fills the buffer completely or throws. */
        abstract void readBytes(byte[] data) throws IOException;

        void write(int op, JsonObject json) throws IOException {
            // A null payload is written as an empty object. A 20-byte payload gives a 28-byte
            // frame: the op, then the length, both little-endian, then the bytes.
            byte[] payload = (json == null ? "{}" : json.toString()).getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(op).putInt(payload.length).put(payload);
            writeBytes(frame.array());
        }

        Frame read() throws IOException {
            byte[] head = new byte[8];
            readBytes(head);
            ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            int op = header.getInt();
            int length = header.getInt();
            // The cap of 1 << 20 (1,048,576 bytes) bounds the allocation below when the header is
            // garbage.
            if (length < 0 || length > 1 << 20) {
                throw new IOException("Invalid Discord IPC frame length " + length);
            }
            byte[] payload = new byte[length];
            readBytes(payload);
            // An empty or non-object payload gives a null json. Malformed JSON throws a
            // RuntimeException, which the callers catch like an I/O failure.
            JsonElement element = length == 0 ? null : JsonParser.parseString(new String(payload, StandardCharsets.UTF_8));
            return new Frame(op, element != null && element.isJsonObject() ? element.getAsJsonObject() : null);
        }

        @Override
        public abstract void close();
    }

    private static final class WindowsPipe extends Pipe {
        private final RandomAccessFile file;

        WindowsPipe(RandomAccessFile file) {
            this.file = file;
        }

        @Override
        void writeBytes(byte[] data) throws IOException {
            file.write(data);
        }

        @Override
        void readBytes(byte[] data) throws IOException {
            // readFully throws EOFException when the pipe ends early.
            file.readFully(data);
        }

        @Override
        public void close() {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final class UnixPipe extends Pipe {
        private final SocketChannel channel;

        UnixPipe(SocketChannel channel) {
            this.channel = channel;
        }

        @Override
        void writeBytes(byte[] data) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            while (buffer.hasRemaining()) channel.write(buffer);
        }

        @Override
        void readBytes(byte[] data) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            while (buffer.hasRemaining()) {
                int read = channel.read(buffer);
                // A read of -1 means end of stream. Without this check the loop would spin
                // forever.
                if (read < 0) throw new IOException("Discord closed the connection");
            }
        }

        @Override
        public void close() {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }
}
