/*
 * Exponential easing driven by the wall-clock time between reads; the speed multiplier is read
 * from the started client's settings on every get.
 */
package de.melnetra.gui.animations;

import de.melnetra.MelneTra;

/**
 * A value that eases toward its target over time. The Animation Speed setting multiplies the
 * speed; at 0 the value jumps to the target.
 */
public class Animation {

    private final float speed;
    private float value;
    private float target;
    private long last = System.nanoTime();

    /**
     * @param start the first value
     * @param speed how fast it closes in: about 1 - e^(-speed) of the way each second
     */
    public Animation(float start, float speed) {
        this.value = start;
        this.target = start;
        this.speed = speed;
    }

    public void setTarget(float target) {
        this.target = target;
    }

    public float get() {
        long now = System.nanoTime();
        double seconds = (now - last) / 1e9;
        last = now;
        double multiplier = MelneTra.get().settings().animationSpeed.get();
        if (multiplier <= 0) {
            value = target;
        } else {
            // Example: speed 10 at multiplier 1 over a 16 ms frame covers 1 - e^(-0.16), about 15%
            // of the gap. Time counts from the previous get, or from construction, so the value
            // only moves when it is read.
            value += (target - value) * (float) (1 - Math.exp(-speed * multiplier * seconds));
        }
        return value;
    }
}
