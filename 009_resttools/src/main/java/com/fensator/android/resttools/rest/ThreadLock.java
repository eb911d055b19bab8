package com.fensator.android.resttools.rest;

/**
 * <p>The one lock that all requests share while a token is refreshed.</p>
 */
public class ThreadLock {

    private static final ThreadLock sInstance = new ThreadLock();

    private Thread mOwner;

    private ThreadLock() {
    }

    public static ThreadLock getInstance() {
        return sInstance;
    }

    /**
     * Waits while another thread holds the lock, then holds it.
     */
    public synchronized void lock() throws InterruptedException {
        waitIfLocked();
        mOwner = Thread.currentThread();
    }

    /**
     * Releases the lock and wakes the waiting threads.
     */
    public synchronized void unlock() {
        mOwner = null;
        notifyAll();
    }

    /**
     * Waits until no other thread holds the lock.
     */
    public synchronized void waitIfLocked() throws InterruptedException {
        while (mOwner != null && mOwner != Thread.currentThread()) {
            wait();
        }
    }
}
