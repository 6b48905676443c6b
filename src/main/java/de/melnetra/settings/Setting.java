/*
 * Base of all settings. It holds the value, which starts at the default; subclasses narrow what
 * set accepts by overriding it, and get and getDefault read the values back.
 */
package de.melnetra.settings;

/**
 * One client setting: a name and description for the Settings page, a default, and the value.
 */
public abstract class Setting<T> {

    private final String name;
    private final String description;
    private final T defaultValue;
    /**
     * volatile, so a value set on one thread is seen by the next get on another.
     */
    protected volatile T value;

    protected Setting(String name, String description, T defaultValue) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public T get() {
        return value;
    }

    public T getDefault() {
        return defaultValue;
    }

    public void set(T value) {
        this.value = value;
    }
}
