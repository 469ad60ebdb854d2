package com.ixnotec.profile;

import java.util.Queue;

/**
 * Batches sync requests. A worker waits timeoutMs, sends everything queued, and then stops until
 * the next schedule.
 */
final class SyncQueue implements Runnable {

    Queue<ProfileSyncRequest> pending;

    long delayMs;

    long timeoutMs;

    /**
     * Volatile so schedule sees the worker's stop without holding the lock.
     */
    volatile boolean stopped;

    private Object lock = new Object();

    /**
     * An idle queue whose workers wait delayMs (more than 0: a wait of 0 never ends) before sending.
     */
    SyncQueue(long delayMs) {
        this.pending = new java.util.concurrent.ConcurrentLinkedQueue<ProfileSyncRequest>();
        this.delayMs = delayMs;
        this.stopped = true;
    }

    /*
     * waits the timeout, then sends everything that is queued
     */
    @Override
    public void run() {

        while (!stopped) {

            try {
                synchronized (lock) {
                    // Returns on timeout, notify or a spurious wakeup; this class never calls
                    // notify.
                    lock.wait(timeoutMs);
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            while (!pending.isEmpty()) {
                ProfileSyncRequest request = pending.poll();
                request.send();
            }

            // Usually true after draining, so each worker makes one pass and ends; a request queued
            // before stopped is set is sent by this worker or by the one schedule starts.
            stopped = true;
            if (pending.isEmpty()) {
                break;
            }
            synchronized (lock) {
                if (!stopped) {
                    break;
                }
                stopped = false;
            }
        }
    }

    final void schedule() {
        // A new worker starts only when stopped is true. The second check under the lock keeps two
        // threads from starting two workers.
        if (stopped) {
            synchronized (lock) {
                if (stopped) {
                    stopped = false;
                    timeoutMs = delayMs;
                    new Thread(this).start();
                }
            }
        }
    }
}
