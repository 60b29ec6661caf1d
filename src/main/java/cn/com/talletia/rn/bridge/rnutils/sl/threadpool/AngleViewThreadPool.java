/*
 * Keeps at most one ThreadPoolExecutor, made by createThreadPool, and runs every operation under a
 * lock on this wrapper, so creation, submission, removal and shutdown never overlap.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.tencent.mars.xlog.Log;

import java.util.concurrent.ThreadPoolExecutor;

public class AngleViewThreadPool extends BaseThreadPool {

  private static final String TAG = "AngleViewThreadPool";
  private ThreadPoolExecutor pool;

  @Override
  public void createPool(int corePoolSize, int maxPoolSize, long keepAliveTime, int queueCapacity) {
    synchronized (this) {
      if (pool == null) {
        pool = createThreadPool(corePoolSize, maxPoolSize, keepAliveTime, queueCapacity);
        Log.d(TAG, "pool create successfully");
      } else {
        Log.d(TAG, "pool is existed");
      }
    }
  }

  @Override
  public void execute(Runnable runnable) {
    synchronized (this) {
      // Before createPool, or after shutdown, execute drops the task silently.
      if (pool != null) {
        pool.execute(runnable);
        Log.d(TAG, "execute task");
      }
    }
  }

  @Override
  public void remove(Runnable runnable) {
    synchronized (this) {
      if (pool != null) {
        pool.remove(runnable);
        Log.d(TAG, "remove task");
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
        // Clearing the field lets a later createPool build a new executor;
        // ThreadPoolExecutor.shutdown still runs tasks already queued but refuses new ones.
        pool = null;
      }
    }
  }

}
