/*
 * Pools IjkMediaPlayer instances. obtain hands out a queued reusable player or creates a new one,
 * and recycle puts a returned player on stopQueue and schedules background work. The reset
 * executor stops and resets that player, then moves it to reuseQueue while that queue holds fewer
 * than reuseCapacity players, otherwise to releaseQueue, where the release executor clears it.
 * recycle with needClear sets closed and schedules a final pass that clears every queued player
 * and shuts all three executors down; after that obtain returns null and recycle does nothing.
 * Each executor is single-threaded, so tasks of one kind run in the order they were posted.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import com.tencent.mars.xlog.Log;

import ijk.media.player.IjkMediaPlayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IjkPlayerManagerPool {
    public static final String TAG = "IjkPlayerManagerPool";

    /**
     * Players that are already stopped and reset and are ready for obtain. The queue is kept at no
     * more than reuseCapacity by resetTask.
     */
    public final Queue<IjkMediaPlayer> reuseQueue;
    /**
     * Players handed back by recycle that still need stop and reset. resetTask takes them off one
     * at a time.
     */
    public final Queue<IjkMediaPlayer> stopQueue;
    /**
     * Players that did not fit in reuseQueue and wait for releaseTask to clear them.
     */
    public final Queue<IjkMediaPlayer> releaseQueue;
    public final ExecutorService resetExecutor;
    public final ExecutorService releaseExecutor;
    public final ExecutorService clearExecutor;
    /**
     * For example, with a capacity of 2 and two players already waiting for reuse, the next player
     * that resetTask handles goes to releaseQueue instead.
     */
    public final int reuseCapacity;
    /**
     * Set once by recycle(needClear = true) and never reset. It is volatile because caller threads
     * and all three executor threads read it.
     */
    public volatile boolean closed;

    public IjkPlayerManagerPool(int reuseCapacity) {
        this.reuseCapacity = reuseCapacity;
        reuseQueue = new ConcurrentLinkedQueue<IjkMediaPlayer>();
        stopQueue = new ConcurrentLinkedQueue<IjkMediaPlayer>();
        releaseQueue = new ConcurrentLinkedQueue<IjkMediaPlayer>();
        resetExecutor = Executors.newSingleThreadExecutor();
        releaseExecutor = Executors.newSingleThreadExecutor();
        clearExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Synchronized like resetTask, so the two never interleave on the shared queues. Players still
     * on stopQueue are stopped and reset before they are cleared. Shutting the executors down last
     * makes the post methods skip later posts. Tasks that were already queued still run, but they
     * see closed and return at once.
     */
    private synchronized void clearTask() {
        Log.d(TAG, "startClearTask: reuseQueue.size() = " + reuseQueue.size()
                + ", stopQueue.size() = " + stopQueue.size()
                + ", releaseQueue.size() = " + releaseQueue.size());
        // 1.清理待复用队列
        IjkMediaPlayer obtainIjkPlayer;
        while (!reuseQueue.isEmpty()) {
            obtainIjkPlayer = reuseQueue.poll();
            if (obtainIjkPlayer != null) {
                clearPlayer(obtainIjkPlayer);
            }
        }
        // 2.清理待停止队列
        while (!stopQueue.isEmpty()) {
            obtainIjkPlayer = stopQueue.poll();
            if (obtainIjkPlayer != null) {
                stopPlayer(obtainIjkPlayer);
                resetPlayer(obtainIjkPlayer);
                clearPlayer(obtainIjkPlayer);
            }
        }
        // 3.清理待释放队列
        while (!releaseQueue.isEmpty()) {
            obtainIjkPlayer = releaseQueue.poll();
            if (obtainIjkPlayer != null) {
                clearPlayer(obtainIjkPlayer);
            }
        }
        // 4.关闭各个线程池
        resetExecutor.shutdown();
        releaseExecutor.shutdown();
        clearExecutor.shutdown();
    }

    /**
     * Takes at most one player per call. Each overflow in resetTask posts exactly one release
     * task, so the number of tasks matches the number of players queued for release.
     */
    private void releaseTask() {
        if (closed) {
            return;
        }
        Log.d(TAG, "startReleaseTask: releaseQueue.size() = " + releaseQueue.size());
        IjkMediaPlayer obtainIjkPlayer = releaseQueue.poll();
        if (obtainIjkPlayer != null) {
            clearPlayer(obtainIjkPlayer);
        }
    }

    /**
     * Handles one player per call, matching the one task posted by each recycle call. If recycle
     * was given null, the poll returns null and nothing happens.
     */
    private synchronized void resetTask() {
        if (closed) {
            return;
        }
        Log.d(TAG, "startResetTask: reuseQueue.size() = " + reuseQueue.size()
                + ", stopQueue.size() = " + stopQueue.size()
                + ", releaseQueue.size() = " + releaseQueue.size());
        IjkMediaPlayer obtainIjkPlayer = stopQueue.poll();
        if (obtainIjkPlayer != null) {
            stopPlayer(obtainIjkPlayer);
            resetPlayer(obtainIjkPlayer);
            if (reuseQueue.size() < reuseCapacity) {
                reuseQueue.offer(obtainIjkPlayer);
            } else {
                releaseQueue.offer(obtainIjkPlayer);
                postReleaseTask();
            }
        }
    }

    /**
     * Exceptions are swallowed so that one failing player cannot stop the drain loops in clearTask
     * or leave a task half done. The same holds for resetPlayer and stopPlayer.
     */
    public final synchronized void clearPlayer(IjkMediaPlayer obtainIjkPlayer) {
        try {
            obtainIjkPlayer.myClear();
        } catch (Exception ignore) {
        }
    }

    public final synchronized void resetPlayer(IjkMediaPlayer obtainIjkPlayer) {
        try {
            obtainIjkPlayer.reset();
        } catch (Exception ignore) {
        }
    }

    public final synchronized void stopPlayer(IjkMediaPlayer obtainIjkPlayer) {
        try {
            obtainIjkPlayer.stop();
        } catch (Exception ignore) {
        }
    }

    /**
     * Skips the post once clearTask has shut the executor down, since execute on a shut-down
     * executor from Executors.newSingleThreadExecutor throws RejectedExecutionException.
     */
    public final void postClearTask() {
        if (!clearExecutor.isTerminated() && !clearExecutor.isShutdown()) {
            clearExecutor.execute(this::clearTask);
        }
    }

    public final void postReleaseTask() {
        if (!releaseExecutor.isTerminated() && !releaseExecutor.isShutdown()) {
            releaseExecutor.execute(this::releaseTask);
        }
    }

    public final void postResetTask() {
        if (!resetExecutor.isTerminated() && !resetExecutor.isShutdown()) {
            resetExecutor.execute(this::resetTask);
        }
    }

    /**
     * Returns null once the pool is closed, so callers must check. Otherwise it never returns
     * null, because it falls back to a fresh player when reuseQueue is empty.
     */
    public IjkMediaPlayer obtain() {
        if (closed) {
            return null;
        }
        Log.d(TAG, "obtain: reuseQueue.size() = " + reuseQueue.size());
        IjkMediaPlayer obtainIjkPlayer = reuseQueue.poll();
        if (obtainIjkPlayer == null) {
            obtainIjkPlayer = new IjkMediaPlayer(false);
        }
        return obtainIjkPlayer;
    }

    /**
     * The player is queued before the task is posted, so the task that follows, whether reset or
     * clear, includes it. closed is set before postClearTask, so any recycle or obtain that comes
     * later returns early.
     */
    public void recycle(IjkMediaPlayer recycleIjkPlayer, boolean needClear) {
        if (closed) {
            return;
        }
        Log.d(TAG, "recycle: needClear = " + needClear
                + ", stopQueue.size() = " + stopQueue.size());
        if (recycleIjkPlayer != null) {
            stopQueue.offer(recycleIjkPlayer);
        }
        if (needClear) {
            closed = true;
            postClearTask();
        } else {
            postResetTask();
        }
    }

}
