package id.pritafen.bethariasonata;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids (notification ids, PendingIntent request codes) that are unique within the
 * process.
 */
public class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * The next id: 1, 2, 3, ...
     */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
