package com.sollevel.util;

/**
 * A named worker of the SDK. It runs the given Runnable, or its own run() when a subclass
 * overrides it, on a thread of its own.
 */
public class iPassThread implements Runnable {

    private final Runnable mRunnable;
    private final Thread mThread;

    public iPassThread(String name) {
        this(null, name);
    }

    public iPassThread(Runnable runnable) {
        this(runnable, "iPassThread");
    }

    public iPassThread(Runnable runnable, String name) {
        mRunnable = runnable;
        mThread = new Thread(this, name);
    }

    @Override
    public void run() {
        if (mRunnable != null)
            mRunnable.run();
    }

    public void start() {
        mThread.start();
    }

    public boolean isAlive() {
        return mThread.isAlive();
    }

    public void interrupt() {
        mThread.interrupt();
    }

    public void join() throws InterruptedException {
        mThread.join();
    }
}
