/*
 * Under the logger lock, and only once a context is set, checks live tail and restarts the
 * logger's scheduled tasks.
 */
package com.talsanix.client;

final class PeriodicSyncTask implements Runnable {
    public final void run() {
        synchronized (RemoteLogger.lock) {
            if (RemoteLogger.getContext() != null) {
                RemoteLogger.isLiveTailActive();
                RemoteLogger.restartTasks();
            }
        }
    }
}
