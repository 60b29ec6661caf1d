/*
 * Manages one optional ThreadPoolExecutor built by createThreadPool, with every method locked on
 * this wrapper so creation, submission, removal and shutdown stay in order.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.tencent.mars.xlog.Log;

import java.util.concurrent.ThreadPoolExecutor;

public class MyPaymentThreadPool extends BaseThreadPool {

  /**
   * Log lines use the tag PaymentThreadPool, not the class name, so search logs by that tag.
   */
  private static final String TAG = "PaymentThreadPool";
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
      // Without a pool the task is dropped silently.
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
        // Nulling lets a later createPool rebuild; queued tasks still finish.
        pool = null;
      }
    }
  }

}
