/*
 * Thin static pass-throughs: one builds a notification channel from an id, name and importance,
 * and the other calls stopForeground with the given flags on the keep-alive service.
 */
package com.renravel.grade6english;

import android.app.NotificationChannel;

final class NotificationHelper {
    private NotificationHelper() {}

    static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static void stopForeground(EnglishRealtimeKeepAliveService service, int flags) {
        service.stopForeground(flags);
    }
}
