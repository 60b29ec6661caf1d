/*
 * Wraps one Rsync instance with a watchdog thread that cancels the transfer if it is still marked
 * running 10 seconds after startRsyncDaemon. startRsyncDaemon sets the running flag and launches
 * the watchdog. stopRsync clears the flag and cancels the Rsync, whether the caller or the
 * watchdog calls it. The volatile flags are shared between the caller's thread and the watchdog,
 * and the generation counter retires any earlier watchdog when a new start happens. Callers read
 * isRsyncStopByDaemon, which is reset on each start, to tell a timeout from a normal stop.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.rsync.controller;

import com.lib.Rsync;
import com.tencent.mars.xlog.Log;

public class RsyncController
{
    private final static String TAG = "RsyncController";
    
    private static final long DAEMON_MAX_TIME = 10 * 1000;
    
    private final Rsync rsync = new Rsync();
    
    private volatile boolean rsyncStart;
    
    private volatile boolean rsyncStopByDaemon;
    
    private volatile boolean daemonStopRsync;
    
    /**
     * Incremented for each watchdog started, so an older watchdog can tell it has been replaced.
     */
    private volatile int daemonGeneration;
    
    /**
     * rsync守护线程
     */
    private void rsyncDaemon()
    {
        this.setRsyncStart(true);
        // Each watchdog keeps its own number. Once a later start bumps daemonGeneration, the older
        // loop exits without cancelling anything.
        final int generation = ++daemonGeneration;
        
        Thread daemon = new Thread(() ->
        {
            final long daemonStartTime = System.currentTimeMillis();
            long nowDaemonTime;
            while (rsyncStart && generation == daemonGeneration)
            {
                try
                {
                    // The watchdog polls every 500 ms, so a timeout cancel fires between 10 and
                    // about 10.5 seconds after the start.
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                
                nowDaemonTime = System.currentTimeMillis() - daemonStartTime;
                
                Log.d(TAG, "nowDaemonTime = " + nowDaemonTime);
                // Both conditions are checked again after the sleep, so a stop or a newer start
                // during the sleep keeps this watchdog from cancelling.
                if (rsyncStart && generation == daemonGeneration && nowDaemonTime >= DAEMON_MAX_TIME)
                {
                    Log.d(TAG, "rsync takes too much time, so cancel this rsync task");
                    RsyncController.this.setDaemonStopRsync(true);
                    setRsyncStopByDaemon(true);
                    stopRsync();
                    break;
                }
            }
        });
        
        daemon.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        
        daemon.start();
    }
    
    public void startRsyncDaemon()
    {
        setRsyncStopByDaemon(false);
        rsyncDaemon();
    }
    
    public void stopRsync()
    {
        this.setRsyncStart(false);
        this.rsync.cancel();
    }
    
    private void setRsyncStart(boolean rsyncStart)
    {
        this.rsyncStart = rsyncStart;
    }
    
    private void setRsyncStopByDaemon(boolean rsyncStopByDaemon)
    {
        this.rsyncStopByDaemon = rsyncStopByDaemon;
    }
    
    public Rsync getRsync()
    {
        return rsync;
    }
    
    public boolean isDaemonStopRsync()
    {
        return daemonStopRsync;
    }
    
    public boolean isRsyncStart()
    {
        return rsyncStart;
    }
    
    public boolean isRsyncStopByDaemon()
    {
        return rsyncStopByDaemon;
    }
    
    public void setDaemonStopRsync(boolean daemonStopRsync)
    {
        this.daemonStopRsync = daemonStopRsync;
    }
}
