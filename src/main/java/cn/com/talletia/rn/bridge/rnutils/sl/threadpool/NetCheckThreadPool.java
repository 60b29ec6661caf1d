/*
 * Wraps one ThreadPoolExecutor that exists from createPool until shutdown; each method locks this
 * wrapper, so execute and remove do nothing unless the pool is present at that moment.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.tencent.mars.xlog.Log;

import java.util.concurrent.ThreadPoolExecutor;

public class NetCheckThreadPool extends BaseThreadPool {

  private static final String TAG = "NetCheckThreadPool";
  private ThreadPoolExecutor pool;

  @Override
  public void createPool(int corePoolSize, int maxPoolSize, long keepAliveTime, int queueCapacity) {
    synchronized (this) {
      if (pool == null) {
        // Sizes only count on the first call; while a pool exists further calls just log.
        pool = createThreadPool(corePoolSize, maxPoolSize, keepAliveTime, queueCapacity);
        Log.d(TAG, "pool create successfully");
      } else {
        Log.d(TAG, "pool is existed");
      }
    }
  }

  /**
   * 执行
   */
  @Override
  public void execute(Runnable runnable) {
    synchronized (this) {
      // Absent pool means the task is discarded without an error.
      if (pool != null) {
        pool.execute(runnable);
        Log.d(TAG, "execute task");
      }
    }
  }

  /**
   * 移除
   */
  @Override
  public void remove(Runnable runnable) {
    synchronized (this) {
      if (pool != null) {
        pool.remove(runnable);
        Log.d(TAG, "remove task");
      }
    }
  }

  /**
   * 关闭
   */
  @Override
  public void shutdown() {
    synchronized (this) {
      if (pool != null) {
        if (!pool.isShutdown()) {
          pool.shutdown();
          Log.d(TAG, "shutdown pool");
        }
        // Reset to null so createPool can make a new executor; ThreadPoolExecutor.shutdown lets
        // already queued tasks finish but accepts no new ones.
        pool = null;
      }
    }
  }

}
