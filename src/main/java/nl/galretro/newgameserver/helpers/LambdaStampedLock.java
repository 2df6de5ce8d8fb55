package nl.galretro.newgameserver.helpers;

import java.util.concurrent.locks.StampedLock;

/**
 * An implementation of {@link StampedLock} that makes use of lambdas
 */
public class LambdaStampedLock extends StampedLock {
    /**
     * Lets returnReadLocked and returnWriteLocked hand back a value computed while the lock is
     * held.
     */
    @FunctionalInterface
    public interface ReturningCallback<T> {
        T callback();
    }

    /**
     * Executes the given callback in a write lock.
     */
    public void doWriteLocked(Delegate.Callback callback) {
        // StampedLock is not reentrant: a callback that takes this same lock again blocks forever.
        long stamp = this.writeLock();
        try {
            callback.callback();
        } finally {
            this.unlockWrite(stamp);
        }
    }

    /**
     * Executes the given callback in a read lock
     */
    public void doReadLocked(Delegate.Callback callback) {
        long stamp = this.readLock();
        try {
            callback.callback();
        } finally {
            this.unlockRead(stamp);
        }
    }

    /**
     * Executes the given callback in a read lock and returns its result.
     */
    public <T> T returnReadLocked(ReturningCallback<T> callback) {
        long stamp = this.readLock();
        try {
            // The value is computed before the finally block unlocks, so it reflects the state
            // while the lock was held.
            return callback.callback();
        } finally {
            this.unlockRead(stamp);
        }
    }

    /**
     * Executes the given callback in a write lock and returns its result.
     */
    public <T> T returnWriteLocked(ReturningCallback<T> callback) {
        long stamp = this.writeLock();
        try {
            return callback.callback();
        } finally {
            this.unlockWrite(stamp);
        }
    }
}
