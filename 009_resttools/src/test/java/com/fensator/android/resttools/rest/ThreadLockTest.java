/*
 * Checks the lock across threads: while the test thread holds the shared instance, two workers
 * wait in waitIfLocked. After unlock, each worker takes the lock, bumps a shared counter and
 * releases it in turn.
 */
package com.fensator.android.resttools.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ThreadLockTest {

    @Test
    public void otherThreadsWaitUntilTheHolderUnlocks() throws Exception {
        final ThreadLock lock = ThreadLock.getInstance();
        final AtomicLong passed = new AtomicLong();
        final CountDownLatch waiting = new CountDownLatch(2);
        lock.lock();
        // The holder itself is not held here, or the test would stop before starting the workers.
        lock.waitIfLocked();
        Runnable waiter = new Runnable() {
            @Override
            public void run() {
                try {
                    waiting.countDown();
                    lock.waitIfLocked();
                    lock.lock();
                    passed.incrementAndGet();
                    lock.unlock();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        Thread first = new Thread(waiter);
        Thread second = new Thread(waiter);
        first.start();
        second.start();
        // The latch is counted down just before waitIfLocked, so it shows only that both workers
        // got there.
        assertTrue(waiting.await(5, TimeUnit.SECONDS));
        // This pause gives the workers time to block, so a count of zero shows the lock held them.
        Thread.sleep(100);
        assertEquals(0, passed.get());

        lock.unlock();
        first.join(5000);
        second.join(5000);
        assertEquals(2, passed.get());
    }
}
