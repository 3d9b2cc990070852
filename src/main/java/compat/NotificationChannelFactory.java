/*
 * Builds a NotificationChannel from its id, display name and importance level in one static call.
 */
package compat;

import android.app.NotificationChannel;

/**
 * Creates notification channels (API 26+).
 */
public final class NotificationChannelFactory {

    private NotificationChannelFactory() {
    }

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
