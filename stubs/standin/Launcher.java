// Stand-in for the game's launcher and Fabric Loader: starts the game stand-in as a player, calls the
// mod's client entrypoint from fabric.mod.json, then plays input from standard input and renders frames.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Runs the client headless. Script lines: {@code key CODE}, {@code type TEXT},
 * {@code click X Y [BUTTON]}, {@code scroll X Y AMOUNT}, {@code wait MS}, {@code shot FILE.png},
 * {@code print}, {@code quit}. A frame is rendered after each line and through waits.
 */
public final class Launcher {

    private static final long FRAME_MILLIS = 33L;

    private final Minecraft minecraft;
    private BufferedImage image;
    private GuiGraphicsExtractor frame;
    private int mouseX;
    private int mouseY;

    /** Starts the game as the player and the mod as Fabric would. */
    public Launcher(String username, UUID uuid) throws Exception {
        minecraft = new Minecraft(new User(username, uuid));
        // Only the first fabric.mod.json on the class path is read, unlike Fabric Loader, which
        // runs the client entrypoints of every loaded mod.
        try (var in = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Each entry is taken as a plain class name, unlike Fabric Loader, which also accepts
            // objects naming a language adapter and Class::member references.
            for (JsonElement entry : JsonParser.parseReader(in).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
            }
        }
        frame();
    }

    /** Runs the queued client tasks and renders the open screen. */
    public GuiGraphicsExtractor frame() {
        minecraft.runTasks();
        image = new BufferedImage(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        frame = new GuiGraphicsExtractor(image);
        // The world behind the menus: a plain sky over grass.
        frame.fill(0, 0, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT * 2 / 3, 0xFF7BA4DB);
        frame.fill(0, Minecraft.GUI_HEIGHT * 2 / 3, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, 0xFF5D8A3A);
        if (minecraft.screen != null) minecraft.screen.render(frame, mouseX, mouseY, 1f);
        return frame;
    }

    /** The last frame's picture. */
    public BufferedImage image() {
        return image;
    }

    /** The texts of the last frame, one a line: x, y and the text. */
    public String print() {
        StringBuilder out = new StringBuilder();
        for (GuiGraphicsExtractor.Text text : frame.texts()) {
            out.append(text.x()).append(' ').append(text.y()).append(' ').append(text.text()).append('\n');
        }
        return out.toString();
    }

    /** Runs one script line; false once it says quit. */
    public boolean run(String line) throws IOException, InterruptedException {
        String[] words = line.trim().split("\\s+", 2);
        String[] args = words.length > 1 ? words[1].split("\\s+") : new String[0];
        switch (words[0]) {
            case "key" -> minecraft.keyPress(new KeyEvent(Integer.parseInt(args[0])));
            case "type" -> words[1].codePoints().forEach(cp -> {
                if (minecraft.screen != null) minecraft.screen.charTyped(new CharacterEvent(cp));
            });
            case "click" -> {
                move(args);
                if (minecraft.screen != null) {
                    minecraft.screen.mouseClicked(mouseX, mouseY, args.length > 2 ? Integer.parseInt(args[2]) : 0);
                }
            }
            case "scroll" -> {
                move(args);
                if (minecraft.screen != null) minecraft.screen.mouseScrolled(mouseX, mouseY, Double.parseDouble(args[2]));
            }
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(args[0]);
                while (System.currentTimeMillis() < end) {
                    frame();
                    Thread.sleep(FRAME_MILLIS);
                }
            }
            case "shot" -> ImageIO.write(image, "png", new File(args[0]));
            case "print" -> System.out.print(print());
            case "quit" -> {
                return false;
            }
            case "" -> {
            }
            default -> System.err.println("launcher: unknown command " + words[0]);
        }
        frame();
        return true;
    }

    private void move(String[] args) {
        mouseX = Integer.parseInt(args[0]);
        mouseY = Integer.parseInt(args[1]);
    }

    /** {@code --username NAME --uuid UUID}; the script comes on standard input. */
    public static void main(String[] args) throws Exception {
        String username = "Player";
        UUID uuid = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--username")) username = args[i + 1];
            if (args[i].equals("--uuid")) uuid = UUID.fromString(args[i + 1]);
        }
        if (uuid == null) uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        Launcher launcher = new Launcher(username, uuid);
        System.out.println("launcher: started as " + username + " (" + uuid + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!launcher.run(line)) break;
        }
        // Ends the game as a window close would, so that shutdown hooks run.
        System.exit(0);
    }
}
