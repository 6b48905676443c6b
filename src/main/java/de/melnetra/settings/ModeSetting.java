/*
 * String setting limited to the modes given at construction, which are kept in an unmodifiable
 * list; the constructor stores the default without checking it against them.
 */
package de.melnetra.settings;

import java.util.List;

/**
 * One of a fixed list of modes.
 */
public class ModeSetting extends Setting<String> {

    private final List<String> modes;

    public ModeSetting(String name, String description, String defaultValue, String... modes) {
        super(name, description, defaultValue);
        this.modes = List.of(modes);
    }

    public List<String> getModes() {
        return modes;
    }

    /** Only one of the modes is taken; anything else leaves the value as it is. */
    @Override
    public void set(String value) {
        // The lookup is exact and case-sensitive, so "christmas" would not select "Christmas".
        if (modes.contains(value)) super.set(value);
    }
}
