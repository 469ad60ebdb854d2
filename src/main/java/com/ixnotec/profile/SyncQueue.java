package com.ixnotec.profile;

import java.util.Queue;

/**
 * Batches sync requests. A worker waits timeoutMs, sends everything queued, and then stops until
 * the next schedule.
 */
final class SyncQueue implements Runnable {

    Queue<ProfileRequest2> pending;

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
        this.pending = new java.util.concurrent.ConcurrentLinkedQueue<ProfileRequest2>();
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
                ProfileRequest2 request = pending.poll();
                request.send();
            }

            // Always true after draining, so each worker makes one pass and ends.
            if (pending.isEmpty()) {
                stopped = true;
                break;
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
