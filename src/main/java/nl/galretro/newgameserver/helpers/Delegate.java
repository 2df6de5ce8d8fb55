/*
 * Keeps a list of listeners of type T and runs a caller-supplied Notifier over each one in
 * notifyAll. One StampedLock guards the list and a second guards a queue of pending removals. If
 * unregister is called while the list is locked, for example from inside a notification, the
 * object is queued instead of removed. Every notifyAll empties that queue at its end.
 */
package nl.galretro.newgameserver.helpers;

import com.fasterxml.jackson.annotation.JsonIgnoreType;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.StampedLock;

@JsonIgnoreType
public class Delegate<T> {
    @FunctionalInterface
    public interface Starter<T> {
        void start(T object);
    }

    @FunctionalInterface
    public interface Notifier<T> {
        void notify(T object);
    }

    @FunctionalInterface
    public interface CallbackWithParam<T> {
        void callback(T object);
    }

    @FunctionalInterface
    public interface Callback {
        void callback();
    }

    protected ArrayList<T> list = new ArrayList<>();
    private final StampedLock listLock = new StampedLock();

    protected ArrayList<T> toBeRemoved = new ArrayList<>();
    private final StampedLock toBeRemovedLock = new StampedLock();

    /**
     * Counts finished notifyAll passes, not registered listeners.
     */
    private final AtomicInteger count = new AtomicInteger(0);

    public Delegate() {
    }

    public int getCount() {
        return count.get();
    }

    public boolean register(T object) {
        boolean success;
        long stamp = listLock.writeLock();

        try {
            // ArrayList.add always returns true, and the same object can be registered more than
            // once.
            success = list.add(object);
        } finally {
            listLock.unlockWrite(stamp);
        }

        return success;
    }

    public boolean unregister(T object) {
        // While the list is in use the removal is scheduled for after the current notification
        if (listLock.isReadLocked() || listLock.isWriteLocked()) {
            long stamp = toBeRemovedLock.writeLock();
            try {
                toBeRemoved.add(object);
            } finally {
                toBeRemovedLock.unlockWrite(stamp);
            }
            // False here means deferred, not failed; the object is removed when a notifyAll next
            // finishes.
            return false;
        }

        boolean success;
        long stamp = listLock.writeLock();
        try {
            success = list.remove(object);
        } finally {
            listLock.unlockWrite(stamp);
        }

        return success;
    }

    public void notifyAll(Notifier<T> notifier) {
        long stamp = listLock.readLock();
        try {
            for (T object : list) {
                notifier.notify(object);
            }
            this.count.incrementAndGet();
        } finally {
            listLock.unlockRead(stamp);
        }

        // Runs after the read lock is released, since taking listLock's write lock earlier would
        // block on this pass's own read lock.
        this.processScheduledOperations();
    }

    private void processScheduledOperations() {
        long stamp = toBeRemovedLock.writeLock();
        try {
            for (T object : toBeRemoved) {
                long stamp2 = listLock.writeLock();
                try {
                    list.remove(object);
                } finally {
                    listLock.unlockWrite(stamp2);
                }
            }
            toBeRemoved.clear();

        } finally {
            toBeRemovedLock.unlockWrite(stamp);
        }
    }

    public ArrayList<T> getList() {
        return list;
    }
}
