/*
 * Numeric setting whose set clamps every value and snaps it to a step; the constructor stores the
 * default as given. The Settings page reads min, max and the suffix to draw and map its slider.
 */
package de.melnetra.settings;

/**
 * A number between a minimum and a maximum, on a grid of steps from the minimum.
 */
public class NumberSetting extends Setting<Double> {

    private final double min;
    private final double max;
    private final double step;
    private String suffix = "";

    public NumberSetting(String name, String description, double defaultValue, double min, double max, double step) {
        super(name, description, defaultValue);
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public NumberSetting suffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public String getSuffix() {
        return suffix;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    /** Keeps the value within min..max and snaps it to the nearest step. */
    @Override
    public void set(Double value) {
        // Snaps on a grid counted from min: with min 0.6 and step 0.05, the value 1.07 gives 9.4
        // steps, rounded to 9, so 1.05. Clamping comes afterwards, so 5 with max 2 gives 2.
        double snapped = min + Math.round((value - min) / step) * step;
        // Rounded to 6 places so that 0.6 + 9 * 0.05 reads 1.05, not 1.0500000000000003.
        super.set(Math.round(Math.max(min, Math.min(max, snapped)) * 1e6) / 1e6);
    }
}
