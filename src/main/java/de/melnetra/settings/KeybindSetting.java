/*
 * A setting that holds a key code as an Integer, stored as given.
 */
package de.melnetra.settings;

/**
 * A key, held as its key code.
 */
public class KeybindSetting extends Setting<Integer> {

    public KeybindSetting(String name, String description, int key) {
        super(name, description, key);
    }
}
