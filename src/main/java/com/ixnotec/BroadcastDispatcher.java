/*
 * An in-process broadcast registry. receiverMap maps each receiver to the filters it registered,
 * and actionMap maps each action to the entries that listen for it; registration and removal
 * update both maps together. Broadcasts queued in pending are delivered on the main thread when
 * the handler gets a message with what equal to 1. All three collections are guarded by the
 * receiverMap monitor.
 */
package com.ixnotec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

public final class BroadcastDispatcher {

    /**
     * Also serves as the lock for actionMap and pending.
     */
    private final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receiverMap = new HashMap<>();
    /**
     * A filter with two actions puts the same ReceiverEntry into both actions' lists.
     */
    private final HashMap<String, ArrayList<ReceiverEntry>> actionMap = new HashMap<>();
    /**
     * Filled under the lock, then copied and cleared in one step by the handler.
     */
    private final ArrayList<PendingBroadcast> pending = new ArrayList<>();
    private final Handler handler;
    private final Context context;

    private static BroadcastDispatcher instance;
    private static final Object lock = new Object();

    private BroadcastDispatcher(Context context) {
        this.context = context;

        // Built on the main looper, so every onReceive call runs on the main thread.
        this.handler = new Handler(context.getMainLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                if (msg.what != 1) {
                    super.handleMessage(msg);
                    return;
                }

                // Repeats until a check finds pending empty, so broadcasts queued while receivers
                // run are sent in the same pass.
                while(true) {
                    final PendingBroadcast[] broadcasts;
                    int i;
                    // Only the copy is made under the lock; receivers run outside it and may
                    // register or unregister meanwhile.
                    synchronized (receiverMap) {
                        int size = pending.size();
                        if (size <= 0) {
                            return;
                        }

                        broadcasts = new PendingBroadcast[size];
                        pending.toArray(broadcasts);
                        pending.clear();
                        i = 0;
                    }

                    // i walks the broadcasts and j walks each one's receivers. Receivers are fixed
                    // in the copy, so a receiver unregistered after the copy still gets the
                    // broadcasts already taken.
                    for(int j = 0; i < broadcasts.length; ++i) {
                        PendingBroadcast pending = broadcasts[i];

                        for(j = 0; j < pending.receivers.size(); ++j) {
                            pending.receivers.get(j).receiver.onReceive(context, pending.intent);
                        }
                    }
                }
            }
        };
    }

    public static BroadcastDispatcher getInstance(Context context) {
        synchronized(lock) {
            if (instance == null) {
                // The singleton keeps the application context, not the caller's context.
                instance = new BroadcastDispatcher(context.getApplicationContext());
            }

            return instance;
        }
    }

    /**
     * Registering the same receiver again adds its filter again, which gives duplicate entries;
     * unregisterReceiver removes them all.
     */
    public final void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized(this.receiverMap) {
            ReceiverEntry re = new ReceiverEntry(filter, receiver);
            ArrayList<IntentFilter> filters = receiverMap.get(receiver);
            if (filters == null) {
                filters = new ArrayList<>(1);
                receiverMap.put(receiver, filters);
            }

            filters.add(filter);

            // A filter with no actions is recorded in receiverMap but appears in no action list.
            for(int i = 0; i < filter.countActions(); ++i) {
                String act = filter.getAction(i);
                ArrayList<ReceiverEntry> entries = actionMap.get(act);
                if (entries == null) {
                    entries = new ArrayList<>(1);
                    actionMap.put(act, entries);
                }

                entries.add(re);
            }

        }
    }

    /**
     * An unknown receiver leaves both maps unchanged.
     */
    public final void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized(this.receiverMap) {
            ArrayList<IntentFilter> filters = receiverMap.remove(receiver);
            if (filters == null) {
                return;
            }

            for(int j = 0; j < filters.size(); ++j) {
                IntentFilter filter = filters.get(j);

                for(int i = 0; i < filter.countActions(); ++i) {
                    String act = filter.getAction(i);
                    ArrayList<ReceiverEntry> entries = actionMap.get(act);
                    if (entries != null) {
                        // Entries match by receiver identity. After a removal, r steps back so the
                        // shifted element is checked: [A,B,A] for A first becomes [B,A], then [B].
                        for(int r = 0; r < entries.size(); ++r) {
                            if (entries.get(r).receiver == receiver) {
                                entries.remove(r);
                                --r;
                            }
                        }

                        // An action with no entries left is dropped, so actionMap holds only
                        // actions that still have listeners.
                        if (entries.size() <= 0) {
                            actionMap.remove(act);
                        }
                    }
                }
            }

        }
    }

    /**
     * Pairs a filter with the receiver that registered it; one instance is shared across all of
     * that filter's actions.
     */
    private static final class ReceiverEntry {
        final IntentFilter filter;
        final BroadcastReceiver receiver;

        ReceiverEntry(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }

        @Override
        public final String toString() {
            // Debug text such as "Receiver{<receiver> filter=<filter>}".
            return (new StringBuilder(128)).append("Receiver{").append(this.receiver).append(" filter=").append(this.filter).append("}").toString();
        }
    }

    /**
     * One queued delivery: the intent and the entries that will receive it.
     */
    private static final class PendingBroadcast {
        Intent intent;
        ArrayList<ReceiverEntry> receivers;

        private PendingBroadcast() {
        }
    }
}
