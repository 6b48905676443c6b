/*
 * Gives each toast kind a fixed ARGB colour, which Notifications draws as the bar on the toast's
 * left edge.
 */
package de.melnetra.notification;

/**
 * The kinds of toast, each with its colour.
 */
public enum NotificationType {
    SUCCESS(0xFF34D399);

    private final int color;

    NotificationType(int color) {
        this.color = color;
    }

    public int color() {
        return color;
    }
}
