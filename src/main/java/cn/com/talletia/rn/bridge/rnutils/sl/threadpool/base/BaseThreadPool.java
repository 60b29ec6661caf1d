/*
 * Declares the lifecycle that subclasses implement (create, submit, remove, shut down) and a
 * shared factory that builds the executor they hold.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池抽象类
 */

public abstract class BaseThreadPool {

    public abstract void createPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, int queueCapacity);

    public abstract void execute(Runnable task);

    public abstract void remove(Runnable task);

    public abstract void shutdown();

    public static ThreadPoolExecutor createThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                                      int queueCapacity) {
        // keepAliveTime is in seconds. The queue is bounded, so threads beyond corePoolSize start
        // only after queueCapacity tasks are waiting, and a capacity below 1 throws
        // IllegalArgumentException.
        return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
                TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueCapacity));
    }

}
