/*
 * Checks what Delegate does when a listener is unregistered while notifyAll is running, first from
 * inside a listener on the same thread, then from a second thread. twice adds one to a shared
 * counter per call, so the counter shows how many of its registrations are still in place.
 */
package nl.galretro.newgameserver.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Listeners taken out while a notification is under way.
 */
class DelegateTest {
    private final Delegate<Delegate.Callback> delegate = new Delegate<>();
    private final AtomicInteger calls = new AtomicInteger();
    private final Delegate.Callback twice = calls::incrementAndGet;

    @Test
    void aRemovalDuringANotificationTakesOutOneRegistration() {
        delegate.register(twice);
        delegate.register(twice);
        delegate.register(() -> delegate.unregister(twice));
        // The third listener unregisters twice during this pass, and the counter is then reset so
        // only the next pass is measured.
        delegate.notifyAll(Delegate.Callback::callback);
        calls.set(0);
        delegate.notifyAll(Delegate.Callback::callback);
        // One call means the removal took out one of the two registrations, not both.
        assertEquals(1, calls.get());
    }

    @Test
    void aQueuedRemovalDoesNotBlockWhileAnotherThreadNotifies() throws Exception {
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        delegate.register(twice);
        delegate.register(() -> {
            if (Thread.currentThread().getName().equals("holder")) {
                inside.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        Thread holder = new Thread(() -> delegate.notifyAll(Delegate.Callback::callback), "holder");
        holder.setDaemon(true);
        holder.start();
        assertTrue(inside.await(10, TimeUnit.SECONDS));
        // false: while the holder is inside notifyAll, the removal is not done at once.
        assertFalse(delegate.unregister(twice));
        Thread notifier = new Thread(() -> delegate.notifyAll(Delegate.Callback::callback));
        notifier.setDaemon(true);
        notifier.start();
        // The notifier waits for the holder's notification to end before it removes the listener.
        long deadline = System.currentTimeMillis() + 10_000;
        // Waits until the notifier is blocked, so it is parked behind the holder's notification
        // when the holder is released.
        while (notifier.getState() != Thread.State.WAITING && notifier.isAlive()) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        release.countDown();
        notifier.join(5_000);
        holder.join(5_000);
        assertFalse(notifier.isAlive() || holder.isAlive());
        calls.set(0);
        delegate.notifyAll(Delegate.Callback::callback);
        // No calls after both threads finish, so the deferred removal did take effect.
        assertEquals(0, calls.get());
    }
}
