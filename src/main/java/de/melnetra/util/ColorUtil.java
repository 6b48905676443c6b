/*
 * Static helpers for packed 32-bit ARGB ints, one byte per channel.
 */
package de.melnetra.util;

/**
 * ARGB colour helpers.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /** The colour with its alpha replaced. */
    public static int withAlpha(int argb, int alpha) {
        // withAlpha(0x121217, 204) gives 0xCC121217.
        return alpha << 24 | argb & 0xFFFFFF;
    }

    /** Blends from {@code a} (t = 0) to {@code b} (t = 1), each channel alone, alpha included. */
    public static int lerp(int a, int b, float t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = a >>> shift & 0xFF;
            int to = b >>> shift & 0xFF;
            // Each byte is mixed and rounded on its own; halfway from 0x00 to 0xFF is 127.5, which
            // rounds to 0x80.
            result |= Math.round(from + (to - from) * t) << shift;
        }
        return result;
    }
}
