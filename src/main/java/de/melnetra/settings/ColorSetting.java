/*
 * Colour setting whose set forces the alpha byte to 0xFF unless the setting was built to keep
 * alpha.
 */
package de.melnetra.settings;

/**
 * An ARGB colour. Without alpha the colour is kept opaque.
 */
public class ColorSetting extends Setting<Integer> {

    private final boolean alpha;

    public ColorSetting(String name, String description, int defaultValue, boolean alpha) {
        super(name, description, defaultValue);
        this.alpha = alpha;
    }

    public int getColor() {
        return get();
    }

    @Override
    public void set(Integer value) {
        // With alpha off, 0x3366CC is stored as 0xFF3366CC.
        super.set(alpha ? value : value | 0xFF000000);
    }
}
