/*
 * Groups the client-wide options as final setting objects and gathers them in one fixed list that
 * all() hands out. It also derives the accent colour actually used, through accent(). Each setting
 * is built once with its label, description and default, and callers read or change values through
 * these shared objects. accent() combines accentColor with Christmas.active(), so its result can
 * change without any setting being touched.
 */
package de.melnetra.settings;

import de.melnetra.gui.Christmas;

import java.util.List;

/**
 * All client-wide settings of MelneTra.
 */
public final class ClientSettings {

    /**
     * The fields are final, so the setting objects never change and only the values inside them
     * can. Every reference taken from here or from all() therefore stays pointed at the live
     * setting.
     */
    public final NumberSetting guiScale = new NumberSetting(
            "GUI Scale",
            "Scale of all MelneTra menus",
            1.0, 0.6, 1.5, 0.05
    ).suffix("x");

    public final BooleanSetting guiBlur = new BooleanSetting(
            "GUI Blur",
            "Blur the game behind MelneTra menus",
            true
    );

    public final NumberSetting animationSpeed = new NumberSetting(
            "Animation Speed",
            "Speed multiplier of all animations (0 = instant)",
            1.0, 0.0, 3.0, 0.1
    ).suffix("x");

    public final ColorSetting accentColor = new ColorSetting(
            "Accent Color",
            "Highlight colour used throughout the client",
            0xFF8B5CF6,
            false
    );

    /**
     * Starts on "Auto", which is also one of the three listed modes.
     */
    public final ModeSetting guiDesign = new ModeSetting(
            "GUI Design",
            "Look of the menus. Christmas: snow, fairy lights, Santa hat and a red accent; Auto: Christmas from 1 December to 6 January",
            "Auto",
            "Auto", "Standard", "Christmas"
    );

    public final NumberSetting backgroundOpacity = new NumberSetting(
            "Background Opacity",
            "Opacity of menu backgrounds",
            85.0, 20.0, 100.0, 1.0
    ).suffix("%");

    public final BooleanSetting moduleNotifications = new BooleanSetting(
            "Module Notifications",
            "Show a notification when a module is toggled",
            true
    );

    public final BooleanSetting soundEffects = new BooleanSetting(
            "Sound Effects",
            "Play click sounds in MelneTra menus",
            true
    );

    public final BooleanSetting hudVisibility = new BooleanSetting(
            "HUD Visibility",
            "Show MelneTra HUD elements in-game",
            true
    );

    public final BooleanSetting toggleSounds = new BooleanSetting(
            "Toggle Sounds",
            "Play a sound when a module is toggled",
            true
    );

    public final BooleanSetting customMenus = new BooleanSetting(
            "Custom Menus",
            "Restyle all Minecraft menus (buttons, sliders, lists, backgrounds) in the MelneTra look",
            true
    );

    public final BooleanSetting customMainMenu = new BooleanSetting(
            "Custom Main Menu",
            "Replace the Minecraft title screen with the MelneTra main menu",
            true
    );

    public final BooleanSetting unlockMenuFps = new BooleanSetting(
            "Smooth Menus",
            "Render menus outside of a world with your max framerate instead of 60 FPS",
            true
    );

    public final BooleanSetting onlineServices = new BooleanSetting(
            "Online Services",
            "Connect to the MelneTra backend (news, changelogs, partners, cosmetics)",
            true
    );

    public final BooleanSetting partnerServers = new BooleanSetting(
            "Partner Servers",
            "Show featured and partner servers (VIP) as their own category in the multiplayer list",
            true
    );

    public final BooleanSetting showCosmetics = new BooleanSetting(
            "Show Cosmetics",
            "Show MelneTra capes and badges of other players",
            true
    );

    /**
     * The default key is given as a raw key code number.
     */
    public final KeybindSetting menuKeybind = new KeybindSetting(
            "Menu Keybind",
            "Key that opens this menu",
            344
    );

    /**
     * This list is declared after every setting because field initializers run in textual order;
     * placed earlier, List.of would receive nulls and throw. The list is unmodifiable, and its
     * order differs from field order, with guiDesign before accentColor, so anything walking all()
     * sees this order.
     */
    private final List<Setting<?>> all = List.of(
            guiScale, guiBlur, animationSpeed, guiDesign, accentColor, backgroundOpacity,
            moduleNotifications, soundEffects, hudVisibility, toggleSounds,
            customMenus, customMainMenu, unlockMenuFps, onlineServices, partnerServers, showCosmetics,
            menuKeybind
    );

    /**
     * Returns the same unmodifiable list on every call, so adding a setting needs both a new field
     * and an entry in the list above.
     */
    public List<Setting<?>> all() {
        return all;
    }

    /**
     * The effective accent colour: the configured {@link #accentColor} — except while the
     * Christmas design is active and the accent is still the default, where a festive red is used.
     */
    public int accent() {
        int color = accentColor.getColor();
        // The check compares against the default value, not against whether the user ever changed
        // it, so choosing the default colour by hand still gives red while Christmas is active.
        // With the default colour and active Christmas, the result is Christmas.ACCENT. Any other
        // colour is returned as is, and Christmas.active() is then not even called.
        return color == accentColor.getDefault() && Christmas.active()
                ? Christmas.ACCENT : color;
    }
}
