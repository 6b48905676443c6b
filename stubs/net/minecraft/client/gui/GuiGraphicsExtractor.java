// Stand-in for the game's GUI drawing: draws into an image with AWT and remembers the texts drawn,
// so that a frame can be saved as PNG or read as text.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;

/** One frame's GUI drawing. Coordinates are GUI pixels, moved and scaled by {@link #pose()}. */
public class GuiGraphicsExtractor {

    /** A text drawn this frame, at its on-screen position. */
    public record Text(String text, int x, int y, int color) {
    }

    private final Graphics2D g;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Shape> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();

    public GuiGraphicsExtractor(BufferedImage image) {
        g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        Font.hints(g);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public List<Text> texts() {
        return texts;
    }

    private void transform() {
        g.setTransform(new AffineTransform(pose.m00, pose.m01, pose.m10, pose.m11, pose.m20, pose.m21));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        transform();
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0 || text.isEmpty()) return;
        transform();
        g.setFont(font.awt);
        int baseline = y + 7;
        if (shadow) {
            g.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
            g.drawString(text, x + 1, baseline + 1);
        }
        g.setColor(new Color(color, true));
        g.drawString(text, x, baseline);
        Rectangle box = g.getTransform().createTransformedShape(new Rectangle(x, y, font.width(text), 8)).getBounds();
        Shape clip = scissors.peek();
        if (clip == null || clip.intersects(box)) texts.add(new Text(text, box.x, box.y, color));
    }

    /** Clips all drawing to the rectangle, within the clip already set. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        transform();
        Rectangle area = g.getTransform().createTransformedShape(new Rectangle(x1, y1, x2 - x1, y2 - y1)).getBounds();
        Shape outer = scissors.peek();
        scissors.push(outer == null ? area : area.intersection(outer.getBounds()));
        clip();
    }

    public void disableScissor() {
        scissors.pop();
        clip();
    }

    private void clip() {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.peek());
    }
}
