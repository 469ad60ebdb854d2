package com.lantenex.android.britishgas.svc.impl;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Service Futures Manager
 * <p/>
 * Manages Executor and Futures
 * <p/>
 * Not all implementations need Future tracking
 */
public final class ServiceFuturesManager {

    /**
     * An eager singleton, built when the class first loads. The constructor reads the app context,
     * so it must already be available then.
     */
    private static ServiceFuturesManager instance = new ServiceFuturesManager();
    /**
     * Static, but assigned in the private constructor, which runs once from the instance
     * initialiser.
     */
    private static ExecutorService executor;
    private Map<String, Future<Object>> futures;

    private ServiceFuturesManager() {
        futures = new HashMap<>();
        // The pool size comes from the numberOfExecutorThreads integer resource. Extra tasks queue
        // until a thread is free.
        int threads = BritishGasApplication.getAppContext().getResources().getInteger(R.integer.numberOfExecutorThreads);
        executor = Executors.newFixedThreadPool(threads);
        TestLog.debug("ServiceFuturesManager", "Created Executor: " + threads + " Threads");
    }

    /**
     * Use this method to submit a task to service manager. Completed futures are
     * removed first. If key provided is not null, service manager stores the future
     * so it can later be checked whether the request is done or not
     */
    public synchronized Future<Object> submit(Callable<Object> call, String key) {
        //Reaping completed Futures
        Set<String> keySet = futures.keySet();
        // Done keys are collected first and removed after the loop, because removing from the map
        // while iterating its key set would throw ConcurrentModificationException.
        Set<String> purgeSet = null;
        for (String futureKey : keySet) {
            Future<Object> futureEntry = futures.get(futureKey);
            if (futureEntry.isDone()) {
                // Collect Reap
                if (purgeSet == null)
                    purgeSet = new HashSet<>();
                purgeSet.add(futureKey);
            }
        }
        // Hand Reap
        if (purgeSet != null) {
            keySet = purgeSet;
            for (String removalEntry : keySet) {
                TestLog.debug("ServiceFuturesManager", "Reaping : " + removalEntry);
                futures.remove(removalEntry);
            }
        }

        // Reaping happens only on submit, so a finished future stays retrievable by key until the
        // next submission.
        Future<Object> future = executor.submit(call);
        // A repeated key replaces the earlier future in the map, but the earlier task keeps
        // running.
        if (key != null)
            futures.put(key, future);
        return future;
    }

    /**
     * Use this method to get instance of service manager
     */
    public static ServiceFuturesManager getInstance() {
        return instance;
    }

    /**
     * Use this method to get the future using the key
     */
    public synchronized Future<Object> getFuture(String key) {
        TestLog.debug("ServiceFuturesManager", "Returning Future for Key: " + key);
        // Returns null for an unknown key or for one already reaped.
        return futures.get(key);
    }

    /**
     * Use this method to cancel all the current requests submitted to service manager
     */
    public synchronized void cancelAll() {
        // Only futures stored under a key are cancelled. Tasks submitted with a null key are not
        // held here. cancel(true) interrupts tasks that are already running.
        Collection<Future<Object>> allFutures = futures.values();
        for (Future<Object> futureTask : allFutures) {
            TestLog.debug("ServiceFuturesManager", "CANCELLED FUTURE");
            futureTask.cancel(true);
        }
    }

}
