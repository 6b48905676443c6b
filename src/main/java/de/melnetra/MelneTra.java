/*
 * Fabric's client entry point. onInitializeClient builds the settings and the notifications,
 * publishes the instance, and starts the backend. It then sets a Discord Rich Presence activity,
 * adds a shutdown hook that clears it, and registers a key handler that opens the menu. Other code
 * reaches these objects through the static get(), which works only after initialisation has stored
 * the instance.
 */
package de.melnetra;

import com.google.gson.JsonObject;

import de.melnetra.backend.Backend;
import de.melnetra.discord.DiscordIpc;
import de.melnetra.gui.screens.MenuScreen;
import de.melnetra.notification.Notifications;
import de.melnetra.settings.ClientSettings;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

/**
 * The mod's start: Fabric calls {@link #onInitializeClient()} once, which creates the settings,
 * the notifications, the backend connection and Rich Presence, and binds the menu key.
 */
public final class MelneTra implements ClientModInitializer {

    /** The client's Discord application id. */
    private static final String DISCORD_APPLICATION_ID = "1234567890123456789";

    /**
     * Null until onInitializeClient runs; until then get() throws and getOrNull() returns null.
     */
    private static MelneTra instance;

    /**
     * Set once by onInitializeClient; the accessors below return null before that.
     */
    private ClientSettings settings;
    private Notifications notifications;
    private Backend backend;
    /** Package-private so that a test can stop it as the shutdown hook does. */
    DiscordIpc discord;

    /** The started client; throws before the start. */
    public static MelneTra get() {
        if (instance == null) throw new IllegalStateException("MelneTra has not started");
        return instance;
    }

    /** The started client, or {@code null} before the start. */
    public static MelneTra getOrNull() {
        return instance;
    }

    @Override
    public void onInitializeClient() {
        settings = new ClientSettings();
        notifications = new Notifications();
        // Kept before the backend starts, since its callbacks look the client up.
        instance = this;
        backend = new Backend(settings);

        discord = new DiscordIpc(DISCORD_APPLICATION_ID);
        // The activity has a details line and a start time in epoch milliseconds taken here, so
        // the elapsed time it shows counts from client start.
        JsonObject activity = new JsonObject();
        activity.addProperty("details", "Playing Minecraft with MelneTra");
        JsonObject timestamps = new JsonObject();
        timestamps.addProperty("start", System.currentTimeMillis());
        activity.add("timestamps", timestamps);
        discord.setActivity(activity);
        // Clears the presence when the game stops.
        Runtime.getRuntime().addShutdownHook(new Thread(discord::shutdown, "MelneTra-Shutdown"));

        // keyPressed answers true only when it opened the menu.
        Minecraft.getInstance().keyHandlers.add(this::keyPressed);
    }

    /** Opens the menu on the Menu Keybind while no other screen is open. */
    private boolean keyPressed(KeyEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The key code is compared with the setting's current value, so a changed keybind works on
        // the next press without registering the handler again.
        if (minecraft.screen != null || event.key() != settings.menuKeybind.get()) return false;
        minecraft.setScreen(new MenuScreen());
        return true;
    }

    public ClientSettings settings() {
        return settings;
    }

    public Backend backend() {
        return backend;
    }

    public Notifications notifications() {
        return notifications;
    }
}
