/*
 * Holds at most one ThreadPoolExecutor from createThreadPool and serializes create, execute,
 * remove and shutdown on this object; nothing runs until createPool has been called.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.tencent.mars.xlog.Log;

import java.util.concurrent.ThreadPoolExecutor;

public class MyDownloadThreadPool extends BaseThreadPool {

  private static final String TAG = "MyDownloadThreadPool";
  private ThreadPoolExecutor pool;

  @Override
  public void createPool(int corePoolSize, int maxPoolSize, long keepAliveTime, int queueCapacity) {
    synchronized (this) {
      // Only the first createPool builds an executor; later calls keep it and their sizes are
      // ignored.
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
      // Tasks sent with no pool are dropped without notice.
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
        // After shutdown the field is null again, so createPool can rebuild; queued tasks still
        // run on the old executor.
        pool = null;
      }
    }
  }

}
