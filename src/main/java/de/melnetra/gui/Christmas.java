package de.melnetra.gui;

import de.melnetra.MelneTra;
import de.melnetra.util.ColorUtil;

import java.time.LocalDate;
import java.time.Month;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The festive theme: falling snow, snow caps on card edges, string lights with warm glows and a
 * Santa hat over the client logo.
 *
 * <p>Whether it is on is controlled by the <em>GUI design</em> setting:
 * <ul>
 *   <li><strong>Auto</strong>: the festive theme from December 1st to January 6th,
 *       otherwise nothing.</li>
 *   <li><strong>Christmas</strong>: always festive.</li>
 *   <li>Any other value (such as <strong>Standard</strong>): never festive.</li>
 * </ul>
 *
 * <p>Everything is deterministic time-based animation and pixel art; no textures are needed.
 */
public final class Christmas {

    /** GUI design mode values of the setting. */
    public static final String AUTO = "Auto";
    public static final String STANDARD = "Standard";
    public static final String CHRISTMAS = "Christmas";

    /** The accent colour of the festive theme. */
    public static final int ACCENT = 0xFFE5394B;

    /** String-light bulb colours, cycled per bulb. */
    private static final int[] BULBS = {0xFFFF4D5E, 0xFF3DDC84, 0xFFFFCF4A, 0xFF5AA9FF};

    private static final int SNOW = 0xFFF4F7FF;
    private static final int SNOW_SHADE = 0xFFD5DEEE;

    private Christmas() {
    }

    /**
     * Whether the festive theme is currently on: always in Christmas mode, and in Auto mode during
     * December and January 1st to 6th.
     */
    public static boolean active() {
        // No client instance means no festive theme.
        MelneTra client = MelneTra.getOrNull();
        if (client == null) return false;
        String mode = client.settings().guiDesign.get();
        // Mode names are compared case-insensitively.
        if (CHRISTMAS.equalsIgnoreCase(mode)) return true;
        if (!AUTO.equalsIgnoreCase(mode)) return false;
        LocalDate today = LocalDate.now();
        // Auto is on from December 1 to 31 and January 1 to 6 inclusive, in the system default
        // time zone.
        return today.getMonth() == Month.DECEMBER
                || (today.getMonth() == Month.JANUARY && today.getDayOfMonth() <= 6);
    }

    /** Free-running clock (seconds) shared by all Christmas effects. */
    private static double time() {
        // Taking the time modulo one hour keeps the double small. All animations jump once per
        // hour when it wraps from 3599.999 s to 0.
        return (System.currentTimeMillis() % 3600000L) / 1000.0;
    }

    /** Deterministic 0..1 hash so every flake keeps its own size, speed and drift. */
    private static double rnd(int seed) {
        // Returns the fractional part of a scaled sine, a value in [0, 1) that is the same for the
        // same seed.
        double v = Math.sin(seed * 12.9898 + 78.233) * 43758.5453;
        return v - Math.floor(v);
    }

    // ---------------------------------------------------------------------------------------
    // snow
    // ---------------------------------------------------------------------------------------

    /** Falling snow for a {@code width x height} GUI window: cheap vector flakes with gentle drift. */
    public static void snow(GuiGraphicsExtractor g, int width, int height) {
        double t = time();
        // An 854x480 window gives 409920 / 2600 = 157 flakes. The result is clamped to 40..320.
        int count = Math.min(320, Math.max(40, width * height / 2600));
        for (int i = 0; i < count; i++) {
            // Each flake uses the five seeds i*5 .. i*5+4, so its values do not overlap with its
            // neighbours'.
            double depth = rnd(i * 5 + 4); // nearer flakes are bigger, brighter and faster
            double speed = 10 + depth * 28;
            double span = height + 12;
            // y falls in [-6, height+6), so flakes appear and vanish just outside the window.
            double y = (rnd(i * 5 + 1) * span + t * speed) % span - 6;
            double x = rnd(i * 5 + 2) * (width + 20) - 10
                    + Math.sin(t * (0.4 + depth * 0.5) + rnd(i * 5 + 3) * 6.28) * (4 + depth * 10);
            // Alpha ranges from 70 for far flakes to 220 for near ones.
            int alpha = (int) (70 + depth * 150);
            int ix = (int) Math.round(x);
            int iy = (int) Math.round(y);
            // Near flakes are a 3x3 plus sign, middle ones 2x2, far ones a single pixel.
            if (depth > 0.82) {
                int c = ColorUtil.withAlpha(SNOW, alpha);
                g.fill(ix - 1, iy, ix + 2, iy + 1, c);
                g.fill(ix, iy - 1, ix + 1, iy + 2, c);
            } else {
                int size = depth > 0.45 ? 2 : 1;
                g.fill(ix, iy, ix + size, iy + size, ColorUtil.withAlpha(SNOW, alpha));
            }
        }
    }

    /**
     * Snow resting on a top edge: an uneven band of white plus a few little drifts hanging down
     * past the edge, drawn from plain {@code fill} spans.
     *
     * @param x       left border of the area
     * @param y       the top border line itself
     * @param w       area width
     * @param r       the corner radius (keeps the snow inside the rounded corners)
     */
    public static void snowCap(GuiGraphicsExtractor g, int x, int y, int w, int r) {
        // Inset by half the corner radius, at least 2 px. With r=8 the snow starts 4 px in.
        int from = x + Math.max(2, r / 2);
        int to = x + w - Math.max(2, r / 2);
        for (int px = from; px < to; px += 2) {
            int k = px - x;
            // a broken, wind-shaped crust instead of a flat table
            double wave = Math.sin(k * 0.11) * 1.2 + Math.sin(k * 0.037 + 1.3) * 1.6;
            // thinner towards the ends
            double edge = Math.min(1, Math.min(px - from, to - px) / 10.0);
            // wave stays within about ±2.8, so h runs from 1 to 7. edge fades it to 1 px over the
            // first and last 10 px.
            int h = (int) Math.round((3.2 + wave) * edge) + 1;
            // The last span is 1 px wide when the remaining width is odd.
            int w2 = Math.min(2, to - px);
            // The white covers h rows ending one row below the border line, and the shade row lies
            // under it.
            g.fill(px, y - h + 2, px + w2, y + 2, SNOW);
            g.fill(px, y + 2, px + w2, y + 3, SNOW_SHADE);
        }
        // hanging drifts below the border, at deterministic spots away from the ends
        for (int i = 0; i < w / 40; i++) {
            // Keeps drifts 12 px from each end. The max(1, ...) keeps the range positive on short
            // spans.
            int dx = from + 12 + (int) (rnd(i + 31) * Math.max(1, (to - from) - 24));
            int len = 2 + (int) (rnd(i + 57) * 3);
            g.fill(dx, y + 3, dx + 2, y + 3 + len, SNOW_SHADE);
        }
    }

    // ---------------------------------------------------------------------------------------
    // string lights
    // ---------------------------------------------------------------------------------------

    /** A string of warm bulbs along a horizontal span, with softly twinkling glows. */
    public static void lights(GuiGraphicsExtractor g, int x, int y, int w) {
        double t = time();
        int loop = 34;
        // w=200 gives round(5.88) = 6 loops of 33.33 px. At least one loop is always drawn.
        int loops = Math.max(1, Math.round((float) w / loop));
        float step = (float) w / loops;
        int wire = 0xFF1F5A35;
        for (int l = 0; l < loops; l++) {
            float lx = x + l * step;
            // the drooping wire between bulbs
            for (int s = 0; s <= step; s++) {
                double f = s / step;
                int sag = (int) Math.round(Math.sin(f * Math.PI) * 5);
                g.fill(Math.round(lx + s), y + sag, Math.round(lx + s) + 1, y + sag + 1, wire);
            }
            // two bulbs per loop, hanging from the wire
            for (int b = 0; b < 2; b++) {
                double f = b == 0 ? 0.5 : 0.18;
                int bx = Math.round(lx + (float) (f * step));
                // Uses the same sag as the wire, so each bulb hangs one pixel below it.
                int by = y + (int) Math.round(Math.sin(f * Math.PI) * 5) + 1;
                // The index runs across loops, so colours cycle along the whole string and each
                // bulb twinkles out of phase.
                int index = l * 2 + b;
                int color = BULBS[index % BULBS.length];
                // twinkle swings between 0.1 and 1.0.
                double twinkle = 0.55 + 0.45 * Math.sin(t * 2.2 + index * 1.7);
                // soft glow halo around the bulb, then the bulb itself
                RenderUtil.glow(g, bx, by + 2, 6, ColorUtil.withAlpha(color, (int) (90 * twinkle)));
                g.fill(bx, by - 1, bx + 1, by, 0xFF2B2B2B); // the little socket
                g.fill(bx - 1, by, bx + 2, by + 3, ColorUtil.lerp(0xFF3A3A3A, color, (float) (0.45 + 0.55 * twinkle)));
                g.fill(bx, by, bx + 1, by + 1, ColorUtil.withAlpha(0xFFFFFF, (int) (200 * twinkle))); // hot core
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // santa hat over the client logo
    // ---------------------------------------------------------------------------------------

    /**
     * A Santa hat drawn from basic fills above a logo circle. The hat points with a small
     * pom-pom to the upper right - the tail is built from stacked rows whose width and
     * horizontal offset change as they climb.
     *
     * @param cx     logo centre x
     * @param cy     logo centre y
     * @param radius logo radius; everything scales off it
     * @param alpha  hat opacity
     */
    public static void santaHat(GuiGraphicsExtractor g, int cx, int cy, int radius, int alpha) {
        int red = ColorUtil.withAlpha(0xFFD62B3A, alpha);
        int dark = ColorUtil.withAlpha(0xFFA81B29, alpha);
        int fur = ColorUtil.withAlpha(SNOW, alpha);
        int furShade = ColorUtil.withAlpha(SNOW_SHADE, alpha);

        // the fur brim resting on the logo's crown
        int brimW = Math.round(radius * 2.3f);
        // With radius 20: brimW 46, brimH 8, and brimY = cy - 19, just into the logo's top.
        int brimH = Math.max(2, Math.round(radius * 0.42f));
        int brimY = cy - radius - brimH / 2 + Math.round(radius * 0.25f);
        int left = cx - brimW / 2;

        // the red tail: stacked rows that narrow and drift to the right as they climb
        int height = Math.round(radius * 1.25f);
        for (int row = 0; row < height; row++) {
            float f = row / (float) height;
            // Rows narrow from 0.9 of the brim width down to at least 2 px.
            int rw = Math.max(2, Math.round(brimW * 0.9f * (1f - f)));
            // The shift grows with the square of the height, so the tail bends right mostly near
            // its top, by up to about 0.9 * radius.
            int shift = Math.round(f * f * radius * 0.9f);
            int rx = cx - rw / 2 + shift;
            // Rows are stacked upward from the row just above the brim.
            int ry = brimY - row - 1;
            g.fill(rx, ry, rx + rw, ry + 1, red);
            // shaded right side so the tail reads as a fold, not a flat triangle
            g.fill(rx + rw - Math.max(1, rw / 4), ry, rx + rw, ry + 1, dark);
        }

        // the pom-pom at the tail's tip (to the upper right)
        int tipX = cx + Math.round(radius * 0.9f);
        // The pom-pom sits at the tail's top row, near where the last row has shifted to.
        int tipY = brimY - height;
        g.fill(tipX, tipY, tipX + Math.max(2, radius / 3), tipY + Math.max(2, radius / 3), red);
        // The fur circle is centred on the far corner of the red square, partly covering it.
        RenderUtil.circle(g, tipX + Math.max(2, radius / 3), tipY + Math.max(2, radius / 3),
                Math.max(2, Math.round(radius * 0.32f)), fur);

        // the fur brim itself, with a soft shade line at its bottom
        RenderUtil.roundedRect(g, left, brimY, brimW, brimH, Math.min(brimH / 2, 3), fur);
        // Inset 2 px at each end so the shade stays inside the brim's rounded corners.
        g.fill(left + 2, brimY + brimH - 1, left + brimW - 2, brimY + brimH, furShade);
    }
}
