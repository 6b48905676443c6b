// Stand-in for the game instance: its player, font, open screen and client-thread task queue.
package net.minecraft.client;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/** The running game. */
public class Minecraft {

    /** The window's size in GUI pixels. */
    public static final int GUI_WIDTH = 854;
    public static final int GUI_HEIGHT = 480;

    private static Minecraft instance;

    public final Font font = new Font();
    public Screen screen;
    /** Keys that no screen takes go to these; the real game hands them to mods through its keyboard handler. */
    public final List<Predicate<KeyEvent>> keyHandlers = new CopyOnWriteArrayList<>();
    private final User user;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(User user) {
        this.user = user;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        // Every screen opens at the fixed 854 by 480 GUI size in this stub, whereas the game
        // passes its window's current scaled size.
        if (next != null) next.init(GUI_WIDTH, GUI_HEIGHT);
    }

    /** Runs the task on the client thread, at the next frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Called by the game loop each frame. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** A key press, handed to the open screen first. */
    public void keyPress(KeyEvent event) {
        if (screen != null && screen.keyPressed(event)) return;
        for (Predicate<KeyEvent> handler : keyHandlers) {
            if (handler.test(event)) return;
        }
    }
}
