/*
 * Holds one shared Rsync object and guards each use with a watchdog task. getRsync arms the
 * watchdog on the TF query pool and returns the Rsync; stopRsync clears the running flag and
 * cancels the transfer. A watchdog that outlives DAEMON_MAX_TIME while the flag is still set marks
 * daemonStopRsync, cancels the run, reports a fallback result through TFQueryRsyncHelper and shuts
 * the pool down.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.tfquery.controller;

import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.TFQueryRsyncHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.alibaba.fastjson.JSON;
import com.lib.Rsync;
import com.tencent.mars.xlog.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装rsync控制器，保证单例
 */
public class RsyncController {

  private static final String TAG = "RsyncController";

  //rsync线程守护超时时间
  private static final long DAEMON_MAX_TIME = 30 * 1000;

  //rsync控制器
  private final Rsync rsync = new Rsync();

  //rsync控制器单例
  private static RsyncController controller;
  //rsync启动状态
  private volatile boolean rsyncStart;

  //定义守护rsync线程停止标识
  private boolean daemonStopRsync;
  /**
   * Latest submitted watchdog, kept so the next arm can pull it from the pool queue if it has not
   * started yet.
   */
  private volatile Runnable daemonTask;
  private volatile int daemonGeneration;

  private RsyncController() {
  }

  public static RsyncController getInstance() {
    if (controller == null) {
      controller = new RsyncController();
    }
    return controller;
  }

  /**
   * rsync线程守护，使守护线程每次判断是否超时，如果超时直接终止rsync线程
   */
  private void rsyncDaemon(String localRsyncIp, int localRsyncPort) {
    this.setRsyncStart(true);

    BaseThreadPool threadPool =
        ThreadPoolUtil.getTfQueryThreadPool();
    //移除已存在过的daemon任务
    if (daemonTask != null) {
      threadPool.remove(daemonTask);
    }
    // Each arm bumps the counter; a watchdog armed as generation 1 sees 2 after the next call and
    // returns at its next check, so only the newest one can cancel.
    final int generation = ++daemonGeneration;
    daemonTask = () -> {
      try {
        long startTime = System.currentTimeMillis();
        long nowDaemonTime;

        do {
          if (!rsyncStart || generation != daemonGeneration) {
            return;
          }
          try {
            Thread.sleep(500);
          } catch (Exception e) {
            e.printStackTrace();
          }
          nowDaemonTime = System.currentTimeMillis() - startTime;
          Log.d(TAG, "nowDaemonTime = " + nowDaemonTime);
          //rsync已停止时在下一轮开头退出
        } while (!rsyncStart || nowDaemonTime < DAEMON_MAX_TIME);
        if (generation != daemonGeneration) {
          return;
        }
        Log.d(TAG, "rsync takes too much time, so cancel this rsync task");
        setDaemonStopRsync(true);
        stopRsync();
        TFQueryRsyncHelper helper = TFQueryRsyncHelper.getInstance();
        // Port 0 sends getSdcardDate with no data, 1 or 2 sends getSdcardVideo with the empty list
        // serialized as [], and any other value sends nothing.
        if (localRsyncPort == 0) {
          helper.sendToRN("getSdcardDate", null);
        } else if (localRsyncPort == 1 ||
            localRsyncPort == 2) {
          helper.setTFQueryInit(false);
          List<String> fileRes = new ArrayList<>();
          helper.sendToRN("getSdcardVideo", JSON.toJSONString(fileRes));
        }
        threadPool.shutdown();
      } finally {
        // Clears the reference only for the current generation, so a finished old task cannot drop
        // a newer one.
        if (generation == daemonGeneration) {
          daemonTask = null;
        }
      }
    };
    try {
      threadPool.execute(daemonTask);
    } catch (Exception e) {
      e.printStackTrace();
      threadPool.remove(daemonTask);
    }
  }

  // 提供给外部rsync控制器
  public Rsync getRsync(String localRsyncIp, int localRsyncPort) {
    rsyncDaemon(localRsyncIp, localRsyncPort);
    return this.rsync;
  }

  /**
   * 停止rsync
   */
  public void stopRsync() {
    this.setRsyncStart(false);
    rsync.cancel();
  }

  private void setRsyncStart(boolean rsyncStart) {
    this.rsyncStart = rsyncStart;
  }

  public boolean isDaemonStopRsync() {
    return daemonStopRsync;
  }

  public boolean isRsyncStart() {
    return rsyncStart;
  }

  public void setDaemonStopRsync(boolean daemonStopRsync) {
    this.daemonStopRsync = daemonStopRsync;
  }
}
