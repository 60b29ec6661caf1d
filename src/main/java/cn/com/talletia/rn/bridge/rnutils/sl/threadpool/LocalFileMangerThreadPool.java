/*
 * Guards a single lazily created ThreadPoolExecutor behind this wrapper's lock, so createPool must
 * run before execute has any effect, and shutdown returns the wrapper to that uncreated state.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.tencent.mars.xlog.Log;

import java.util.concurrent.ThreadPoolExecutor;

public class LocalFileMangerThreadPool extends BaseThreadPool {

  private static final String TAG = "LocalFileMangerThreadPool";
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
      // Without a pool the task is discarded quietly.
      if (pool != null) {
        pool.execute(runnable);
        Log.d(TAG, "execute task");
      }
    }
  }

  @Override
  public void remove(Runnable runnable) {
    synchronized (this) {
      // ThreadPoolExecutor.remove only takes out a task still waiting in the queue; a task already
      // running carries on.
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
        // Reset so a later createPool starts over with a new executor.
        pool = null;
      }
    }
  }
}
