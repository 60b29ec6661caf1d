/*
 * Owns one optional ThreadPoolExecutor from createThreadPool; all four operations lock this
 * wrapper, so a task cannot be submitted while the pool is being built or shut down.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.tencent.mars.xlog.Log;

import java.util.concurrent.ThreadPoolExecutor;

public class ESQueryThreadPool extends BaseThreadPool {

  private static final String TAG = "ESQueryThreadPool";
  private ThreadPoolExecutor pool;

  @Override
  public void createPool(int corePoolSize, int maxPoolSize, long keepAliveTime, int queueCapacity) {
    synchronized (this) {
      // A repeated createPool keeps the existing executor and ignores the new sizes.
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
      // With no pool, the task is skipped with no error and no log line.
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
        // Nulling the field after shutdown lets createPool build a fresh executor; queued tasks
        // still finish on the old one.
        pool = null;
      }
    }
  }
}
