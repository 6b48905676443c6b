/*
 * A setting that holds a Boolean, with no rules beyond those of Setting.
 */
package de.melnetra.settings;

/**
 * An on/off setting.
 */
public class BooleanSetting extends Setting<Boolean> {

    public BooleanSetting(String name, String description, boolean defaultValue) {
        super(name, description, defaultValue);
    }
}
