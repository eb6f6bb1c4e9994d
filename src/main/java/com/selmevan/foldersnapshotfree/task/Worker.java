/*
 * Base thread with volatile paused and cancelled flags for subclasses to poll; cancel only sets
 * its flag, and resumeWork clears paused and wakes every thread waiting on the private lock.
 */
package com.selmevan.foldersnapshotfree.task;

/**
 * 工作线程基类，提供暂停恢复和取消功能
 */
public abstract class Worker extends Thread{
    /**
     * 用于多线程暂停恢复的锁
     */
    private final Object lock = new Object();

    /**
     * 任务暂停标志
     */
    protected volatile boolean paused;
    /**
     * 任务终止标志
     */
    protected volatile boolean cancelled;

    /**
     * 恢复任务
     */
    public final void resumeWork() {
        // Clearing the flag and notifying under the same lock lets a thread waiting on it wake and
        // re-check the flags.
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /**
     * 取消任务
     */
    public final void cancel() {
        // No interrupt is sent; the thread stops only when its own code next checks cancelled.
        cancelled = true;
    }

    @Override
    public void run() {
        super.run();
    }
}
