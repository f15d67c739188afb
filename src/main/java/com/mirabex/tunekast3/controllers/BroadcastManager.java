/*
 * Groups LocalBroadcastManager receivers so they can be registered, paused, resumed and dropped
 * together. Each group is stored under its adapter's hashCode and holds ManagedBroadcast entries
 * stored under each receiver's hashCode. A ManagedBroadcast remembers whether it is registered, so
 * a repeated register or unregister is logged and refused instead of reaching
 * LocalBroadcastManager. Flow: initialize with type 3 to store the context, create and register
 * entries through getAndRegister or getOrCreateBroadcast, pause and resume a whole group with
 * stopReceivers and startReceivers, and drop entries with removeGroup or dispose. Every method
 * that calls LocalBroadcastManager.getInstance uses the stored context, so initialize must run
 * first.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.util.HashMap;

@Singleton
public class BroadcastManager implements ObjectManager.ManagedObject {

    public static boolean DEBUG_CHECK_CONTEXT = false;

    private boolean initialized;
    private Context context;

    /**
     * Keyed by adapter.hashCode(); ActivityBroadcasGrouptAdapter does not override hashCode, so
     * two adapters built for the same activity give two separate groups.
     */
    private HashMap<Integer, BroadcastGroup> groups;

    public static final int TYPE_MANUAL = 2;

    public BroadcastManager() {
        groups = new HashMap<Integer, BroadcastGroup>();
    }

    /**
     * Adapter for a group owned by an activity; the name is the activity's simple class name.
     */
    public static class ActivityBroadcasGrouptAdapter implements BroadcastGroupAdapter {

        private Activity activity;

        public ActivityBroadcasGrouptAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public String getName() {
            return activity.getClass().getSimpleName();
        }
    }

    public interface BroadcastGroupAdapter {

        /**
         * Get name of group broadcast receivers
         */
        public String getName();

    }

    public static class ManagedBroadcast {

        private IntentFilter intentFilter;
        private BroadcastReceiver receiver;
        /**
         * Set to true only after registerReceiver returns without an exception, and back to false
         * only after unregisterReceiver does the same.
         */
        private boolean isRegister;

        public ManagedBroadcast() {
            this.isRegister = false;
        }

        public IntentFilter getIntentFilter() {
            return intentFilter;
        }

        public void setIntentFilter(IntentFilter intentFilter) {
            this.intentFilter = intentFilter;
        }

        public BroadcastReceiver getReceiver() {
            return receiver;
        }

        public void setReceiver(BroadcastReceiver receiver) {
            this.receiver = receiver;
        }

        /**
         * Register receiver in LocalBroadcastManager
         *
         * @param manager LocalBroadcastManager in witch register broadcast
         * @return return true if broadcast registred receiver, false if false occured
         */
        public boolean register(LocalBroadcastManager manager) {

            boolean success = false;
            if (!isRegister) {

                try {
                    manager.registerReceiver(receiver, intentFilter);
                    success = true;
                    isRegister = true;
                } catch (Exception e) {
                    LogFactory.get().e(ManagedBroadcast.class, "Fail to register receiver "
                            + this, e);
                }
            } else {
                LogFactory.get().e(BroadcastManager.class, "Fail to register "
                        + "receiver : "
                        + this + ", already registred!");
            }
            return success;
        }

        /**
         * Unregister receiver from LocalBroadcastManager
         *
         * @param manager LocalBroadcastManager from witch unregister broadcast
         * @return return true if broadcast unregistred receiver, false if false occured
         */
        public boolean unregister(LocalBroadcastManager manager) {

            boolean success = false;
            if (isRegister) {

                try {
                    manager.unregisterReceiver(receiver);
                    success = true;
                    isRegister = false;
                } catch (Exception e) {
                    LogFactory.get().e(ManagedBroadcast.class,
                            "Fail to register unreceiver" + this, e);

                }
            } else {
                LogFactory.get().e(BroadcastManager.class,
                        "Fail to unregister receiver : "
                                + this + ", is NOT registred!");
            }
            return success;
        }
    }

    /**
     * One group's receivers; all access to the broadcasts map happens inside synchronized blocks
     * on that map.
     */
    public static class BroadcastGroup {

        private BroadcastGroupAdapter adapter;
        private HashMap<Integer, ManagedBroadcast> broadcasts;

        public BroadcastGroup(String name, BroadcastGroupAdapter adapter) {
            this.adapter = adapter;
            this.broadcasts = new HashMap<Integer, ManagedBroadcast>();
        }

        public BroadcastGroupAdapter getAdapter() {
            return adapter;
        }


        /**
         * Entries that are already unregistered only log an error here; the map is emptied
         * afterwards, so a later getOrCreateBroadcast builds fresh entries.
         */
        public void unregisterAllAndClear(LocalBroadcastManager manager) {
            synchronized (broadcasts) {
                for (ManagedBroadcast broadcast : broadcasts.values()) {
                    if (broadcast != null) {
                        broadcast.unregister(manager);
                    }
                }
                broadcasts.clear();
            }
        }


        /**
         * Unlike unregisterAllAndClear, this keeps the entries, so startReceivers can register the
         * same receivers with their stored filters again.
         */
        public void stopReceivers(LocalBroadcastManager manager) {
            synchronized (broadcasts) {
                for (ManagedBroadcast pair : broadcasts.values()) {
                    pair.unregister(manager);
                }
            }
        }

        public void startReceivers(LocalBroadcastManager manager) {
            synchronized (broadcasts) {
                for (ManagedBroadcast pair : broadcasts.values()) {
                    pair.register(manager);
                }
            }
        }

        /**
         * If an entry for this receiver already exists, the given filter is ignored: a call with
         * filter A and then one with filter B returns the entry that still holds A.
         */
        public ManagedBroadcast getOrCreateBroadcast(BroadcastReceiver receiver, IntentFilter
                intentFilter) {
            int hashCode = receiver.hashCode();
            synchronized (broadcasts) {
                ManagedBroadcast broadcast = broadcasts.get(hashCode);
                if (broadcast == null) {

                    broadcast = new ManagedBroadcast();
                    broadcast.setIntentFilter(intentFilter);
                    broadcast.setReceiver(receiver);

                    broadcasts.put(hashCode, broadcast);
                }
                return broadcast;
            }
        }

        /**
         * Returns null when this receiver was never added to the group.
         */
        public ManagedBroadcast get(BroadcastReceiver receiver) {
            int hashCode = receiver.hashCode();
            synchronized (broadcasts) {
                return broadcasts.get(hashCode);
            }
        }
    }

    /**
     * Obtain receiver by receiver instance and group adapter
     *
     * @param groupAdapter adapter of group
     * @param receiver     receiver
     * @return managed broadcast
     */
    public ManagedBroadcast getReceiver(BroadcastGroupAdapter groupAdapter,
                                        BroadcastReceiver receiver) {

        // Looks up with create set to false, so this never creates a group; the result is null if
        // either the group or the receiver is absent.
        ManagedBroadcast result = null;

        BroadcastGroup group = getOrCreateGenerator(groupAdapter, false);

        if (group != null) {
            result = group.get(receiver);
        }
        return result;
    }

    /**
     * Acts only on an entry that already exists; an unknown adapter or receiver is silently
     * skipped.
     */
    public void registerIfExist(BroadcastGroupAdapter groupAdapter, BroadcastReceiver receiver) {

        ManagedBroadcast broadcast = getReceiver(groupAdapter, receiver);

        if (broadcast != null) {
            broadcast.register(LocalBroadcastManager.getInstance(context));
        }

    }

    public void unregisterIfExist(BroadcastGroupAdapter groupAdapter, BroadcastReceiver receiver) {

        ManagedBroadcast broadcast = getReceiver(groupAdapter, receiver);
        if (broadcast != null) {
            broadcast.unregister(LocalBroadcastManager.getInstance(context));
        }

    }

    /**
     * Unregister all receivers in group adapter
     */
    public void stopReceivers(BroadcastGroupAdapter adapter) {

        // An unknown adapter does nothing here and no group is created for it.
        BroadcastGroup group = getOrCreateGenerator(adapter, false);
        if (group != null) {
            group.stopReceivers(LocalBroadcastManager.getInstance(context));
        }


    }

    public void startReceivers(BroadcastGroupAdapter adapter) {

        // Re-registers every entry kept in the group; entries that are already registered only log
        // an error.
        BroadcastGroup group = getOrCreateGenerator(adapter, false);
        if (group != null) {
            group.startReceivers(LocalBroadcastManager.getInstance(context));
        }

    }

    @Override
    public void initialize(Context context, int type) {

        // Only type 3 stores the context and marks the manager initialized; any other type,
        // including TYPE_MANUAL, leaves both unchanged.
        switch (type) {
            case 3:
                initialized = true;
                this.context = context;
                break;
        }
    }

    @Override
    public void dispose() {
        synchronized (groups) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            for (BroadcastGroup group : groups.values()) {
                if (group != null) {
                    group.unregisterAllAndClear(manager);
                }
            }
            groups.clear();
        }
        initialized = false;
    }

    /**
     * Lookup and insertion happen under one lock, so two callers cannot create two groups for the
     * same hash code. With create false an unknown adapter yields null.
     */
    private BroadcastGroup getOrCreateGenerator(BroadcastGroupAdapter adapter, boolean create) {

        int hashCode = adapter.hashCode();

        BroadcastGroup broadcastGroup;
        synchronized (groups) {

            broadcastGroup = groups.get(hashCode);
            if (broadcastGroup == null && create) {

                broadcastGroup = new BroadcastGroup(adapter.getName(), adapter);
                groups.put(hashCode, broadcastGroup);
            }
        }

        return broadcastGroup;
    }

    public BroadcastGroup getOrCreateGroup(BroadcastGroupAdapter groupAdapter) {
        return getOrCreateGenerator(groupAdapter, true);
    }


    /**
     * Unregister and remove all broadcasts of the given group
     */
    public void removeGroup(BroadcastGroupAdapter groupAdapter) {

        int hashCode = groupAdapter.hashCode();
        // The lock is held while the group's receivers are unregistered, so no other thread can
        // look up or add to this group until it has been removed.
        synchronized (groups) {

            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            BroadcastGroup broadcastGroup = groups.get(hashCode);
            if (broadcastGroup != null) {
                broadcastGroup.unregisterAllAndClear(manager);

                groups.remove(hashCode);
            }
        }
    }


    /**
     * Create or return managed broadcast for receiver
     */
    public ManagedBroadcast getOrCreateBroadcast(BroadcastGroupAdapter broadcastGroupAdapter,
                                                 BroadcastReceiver receiver,
                                                 IntentFilter intentFilter) {

        BroadcastGroup broadcastGenerator = getOrCreateGenerator(broadcastGroupAdapter, true);
        return broadcastGenerator.getOrCreateBroadcast(receiver, intentFilter);
    }

    public ManagedBroadcast getAndRegister(BroadcastGroupAdapter groupAdapter,
                                           BroadcastReceiver receiver, IntentFilter filter) {

        // For a receiver that is already registered, register logs and returns false, but the
        // existing entry is still returned.
        ManagedBroadcast broadcast = getOrCreateBroadcast(groupAdapter, receiver, filter);
        broadcast.register(LocalBroadcastManager.getInstance(context));
        return broadcast;
    }

    public ManagedBroadcast getAndRegister(BroadcastGroupAdapter groupAdapter,
                                           BroadcastReceiver receiver, String intentAction) {

        // Builds a single-action filter; for a receiver that already has an entry this new filter
        // is discarded.
        ManagedBroadcast broadcast = getOrCreateBroadcast(groupAdapter, receiver, new
                IntentFilter(intentAction));
        broadcast.register(LocalBroadcastManager.getInstance(context));
        return broadcast;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void configure(Context context, Object configuration) {

    }

    @Override
    public int getName() {
        return 7;
    }
}
