/*
 * Static drawing helpers on top of the game's GUI graphics and font: text with trimming and
 * centring, filled and outlined rounded rectangles built from one-pixel rows, circles and glows,
 * and a hit test. Both rounded shapes use inset(), which gives each corner row's indent from the
 * circle equation.
 */
package de.melnetra.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Text and shape drawing for the client's menus, on top of the game's GUI graphics.
 */
public final class RenderUtil {

    private static final String ELLIPSIS = "...";

    private RenderUtil() {
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    public static void text(GuiGraphicsExtractor g, String s, int x, int y, int color) {
        g.drawString(font(), s, x, y, color, false);
    }

    public static void centeredText(GuiGraphicsExtractor g, String s, int cx, int y, int color) {
        // Integer halving: a text 11 pixels wide starts 5 pixels left of cx.
        text(g, s, cx - width(s) / 2, y, color);
    }

    public static void scaledText(GuiGraphicsExtractor g, String s, int x, int y, float scale, int color, boolean shadow) {
        // Push and pop limit the translate and scale to this one string; the scale works around
        // (x, y), so the text grows right and down from there.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale);
        g.drawString(font(), s, 0, 0, color, shadow);
        g.pose().popMatrix();
    }

    public static int width(String s) {
        return font().width(s);
    }

    /** Cuts the text to {@code maxWidth} pixels, ending it with an ellipsis where it was cut. */
    public static String trim(String s, int maxWidth) {
        if (width(s) <= maxWidth) return s;
        // The ellipsis's width is taken off first, so the cut text plus the ellipsis fits in
        // maxWidth.
        return font().plainSubstrByWidth(s, maxWidth - width(ELLIPSIS)) + ELLIPSIS;
    }

    public static void rect(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + h, color);
    }

    /** How far row {@code i} (0 = the outermost) of a corner with radius r is indented. */
    private static int inset(int r, int i) {
        // Example for r = 4: rows 0 to 3 get indents 2, 1, 0 and 0.
        double dy = r - i - 0.5;
        return (int) Math.round(r - Math.sqrt(r * r - dy * dy));
    }

    public static void roundedRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
        // The radius is held to half the shorter side so the corners cannot overlap: a 10 by 6
        // rectangle with r = 4 uses 3.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        // The middle band is filled at full width; the loop then adds r rows at the top and at the
        // bottom, each narrowed by its indent.
        g.fill(x, y + r, x + w, y + h - r, color);
        for (int i = 0; i < r; i++) {
            int in = inset(r, i);
            g.fill(x + in, y + i, x + w - in, y + i + 1, color);
            g.fill(x + in, y + h - 1 - i, x + w - in, y + h - i, color);
        }
    }

    public static void roundedOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        g.fill(x + r, y, x + w - r, y + 1, color);
        g.fill(x + r, y + h - 1, x + w - r, y + h, color);
        g.fill(x, y + r, x + 1, y + h - r, color);
        g.fill(x + w - 1, y + r, x + w, y + h - r, color);
        // Each corner row draws from its own indent to the previous row's, so the arc has no gaps.
        for (int i = 0; i < r; i++) {
            int in = inset(r, i);
            // For r = 4 the top-left rows span 2 to 4, 1 to 2, 0 to 1 and 0 to 1, reaching the
            // straight edge that starts at r.
            int to = Math.max(in + 1, i == 0 ? r : inset(r, i - 1));
            g.fill(x + in, y + i, x + to, y + i + 1, color);
            g.fill(x + w - to, y + i, x + w - in, y + i + 1, color);
            g.fill(x + in, y + h - 1 - i, x + to, y + h - i, color);
            g.fill(x + w - to, y + h - 1 - i, x + w - in, y + h - i, color);
        }
    }

    public static void circle(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy < r; dy++) {
            // Rows run from cy - r to cy + r - 1 and are measured at their centre line; r = 2
            // gives half widths 1, 2, 2 and 1.
            int half = (int) Math.round(Math.sqrt(r * r - (dy + 0.5) * (dy + 0.5)));
            g.fill(cx - half, cy + dy, cx + half, cy + dy + 1, color);
        }
    }

    /** A soft halo: stacked circles whose alpha adds up toward the centre. */
    public static void glow(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        // Each layer gets an equal share of the colour's alpha. Alpha 200 with r = 10 gives 20 per
        // circle, so the centre lies under all ten layers and the outer ring under one. Integer
        // division makes the share 0 when r is larger than the alpha.
        int alpha = (color >>> 24) / Math.max(1, r);
        for (int i = r; i > 0; i--) {
            circle(g, cx, cy, i, alpha << 24 | color & 0xFFFFFF);
        }
    }

    public static boolean hovered(double mx, double my, int x, int y, int w, int h) {
        // The left and top edges count as inside; the right and bottom edges do not.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
