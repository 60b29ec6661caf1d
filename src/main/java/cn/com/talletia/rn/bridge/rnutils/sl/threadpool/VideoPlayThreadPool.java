/*
 * Wraps one lazily built ThreadPoolExecutor for video playback work, and every access is guarded
 * by the instance's own lock. createPool must run before execute or remove do anything, because
 * both skip silently while no pool exists. shutdown lets already queued tasks finish, then drops
 * the reference so that a later createPool builds a fresh pool.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.tencent.mars.xlog.Log;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * 视频播放线程池
 */

public class VideoPlayThreadPool extends BaseThreadPool {
    private static final String TAG = "VideoPlayThreadPool";
    /**
     * Null until createPool runs and again after shutdown; it is read or replaced only while
     * holding this instance's lock.
     */
    private ThreadPoolExecutor pool;

    @Override
    public void createPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, int queueCapacity) {
        synchronized (this) {
            // A second createPool call keeps the existing pool and ignores the new sizes.
            if (pool == null) {
                pool = createThreadPool(corePoolSize, maximumPoolSize, keepAliveTime, queueCapacity);
                Log.d(TAG, "pool create successfully");
            } else {
                Log.d(TAG, "pool is existed");
            }
        }
    }

    @Override
    public void execute(Runnable task) {
        synchronized (this) {
            if (pool != null) {
                // When all maximumPoolSize threads are busy and the bounded queue is full, the
                // executor's default policy throws RejectedExecutionException to the caller.
                pool.execute(task);
                Log.d(TAG, "execute task");
            }
        }
    }

    @Override
    public void remove(Runnable task) {
        synchronized (this) {
            synchronized (this) {
                if (pool != null) {
                    // Only a task still waiting in the queue can be removed; a task already
                    // running keeps running.
                    pool.remove(task);
                    Log.d(TAG, "remove task");
                }
            }
        }
    }

    @Override
    public void shutdown() {
        synchronized (this) {
            if (pool != null) {
                if (!pool.isShutdown()) {
                    pool.shutdown();
                    Log.d(TAG, "shutdown pool");
                }
                pool = null;
            }
        }
    }
}
