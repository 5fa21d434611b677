/*
 * Drains the shared pending-entry queue under the logger lock, writes each entry outside the lock,
 * then reposts itself on the logger's handler if new entries arrived in the meantime.
 */
package com.talsanix.client;

import java.util.ArrayList;
import java.util.List;

final class EventQueueFlusher implements Runnable {

    public final void run() {
        // Copying and clearing under the lock lets the writes run outside it, so threads adding
        // entries are not held up while entries are written.
        List<LocationRecord> list = new ArrayList();
        synchronized (RemoteLogger.lock) {
            list.addAll(RemoteLogger.pendingEntries);
            RemoteLogger.pendingEntries.clear();
        }
        for (LocationRecord event : list) {
            RemoteLogger.writeEntry(event);
        }
        // entries queued while flushing get another pass
        synchronized (RemoteLogger.lock) {
            if (!RemoteLogger.pendingEntries.isEmpty()) {
                // Removing first avoids leaving a second queued copy of this task if one was
                // already posted.
                RemoteLogger.handler.removeCallbacks(this);
                RemoteLogger.handler.post(this);
            }
        }
    }
}
