/*
 * Keeps one lazily built thread pool per kind of background work in static fields and tears them
 * all down together. Each getter builds its pool subclass when the field is null, either never
 * built or reset by clearPool. It then calls createPool with that kind's four fixed arguments and
 * returns the shared instance. clearPool shuts down every pool that exists and nulls its field, so
 * later getters hand out fresh pools rather than shut-down ones. Callers see only the
 * BaseThreadPool type.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.AngleViewThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.ESQueryThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.LocalFileMangerThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.MyDownloadThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.MyPaymentThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.NetCheckThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.PicCatchThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.SoundPlayThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.TFQueryThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.VideoPlayThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.tencent.mars.xlog.Log;

public class ThreadPoolUtil {
    private static final String TAG = "ThreadPoolUtil";

    /**
     * One field per pool kind. Null means not yet built or cleared by clearPool, and the matching
     * getter is the only place that fills it.
     */
    private static BaseThreadPool angleViewThreadPool;
    private static BaseThreadPool localFileMangerThreadPool;
    private static BaseThreadPool netCheckThreadPool;
    private static BaseThreadPool paymentThreadPool;
    private static BaseThreadPool picCatchThreadPool;
    private static BaseThreadPool soundPlayThreadPool;
    private static BaseThreadPool tfQueryThreadPool;
    private static BaseThreadPool esQueryThreadPool;
    private static BaseThreadPool videoPlayThreadPool;
    private static BaseThreadPool myDownloadThreadPool;

    /**
     * Safe to call when some or all pools were never built, since each field is checked for null
     * first. Each built pool is shut down before its field is cleared, so the next getter makes a
     * new instance instead of returning the shut-down one.
     */
    public static void clearPool() {
        Log.d(TAG, "clearPool: close ThreadPoolUtil");

        if (angleViewThreadPool != null) {
            angleViewThreadPool.shutdown();
            angleViewThreadPool = null;
        }

        if (localFileMangerThreadPool != null) {
            localFileMangerThreadPool.shutdown();
            localFileMangerThreadPool = null;
        }

        if (netCheckThreadPool != null) {
            netCheckThreadPool.shutdown();
            netCheckThreadPool = null;
        }

        if (paymentThreadPool != null) {
            paymentThreadPool.shutdown();
            paymentThreadPool = null;
        }

        if (picCatchThreadPool != null) {
            picCatchThreadPool.shutdown();
            picCatchThreadPool = null;
        }

        if (soundPlayThreadPool != null) {
            soundPlayThreadPool.shutdown();
            soundPlayThreadPool = null;
        }

        if (tfQueryThreadPool != null) {
            tfQueryThreadPool.shutdown();
            tfQueryThreadPool = null;
        }

        if (esQueryThreadPool != null) {
            esQueryThreadPool.shutdown();
            esQueryThreadPool = null;
        }

        if (videoPlayThreadPool != null) {
            videoPlayThreadPool.shutdown();
            videoPlayThreadPool = null;
        }

        if (myDownloadThreadPool != null) {
            myDownloadThreadPool.shutdown();
            myDownloadThreadPool = null;
        }
    }

    /**
     * createPool runs on every request, not only after construction, here with the fixed arguments
     * 2, 2, 0L, 2. The other getters follow the same pattern with their own arguments.
     */
    public static BaseThreadPool getAngleViewThreadPool() {
        if (angleViewThreadPool == null) {
            angleViewThreadPool = new AngleViewThreadPool();
        }
        angleViewThreadPool.createPool(2, 2, 0L, 2);
        return angleViewThreadPool;
    }

    /**
     * Takes the same arguments as the TF query pool but is a separate instance, so work queued in
     * one does not wait on the other.
     */
    public static BaseThreadPool getESQueryThreadPool() {
        if (esQueryThreadPool == null) {
            esQueryThreadPool = new ESQueryThreadPool();
        }
        esQueryThreadPool.createPool(3, 6, 0L, 2);
        return esQueryThreadPool;
    }

    public static BaseThreadPool getLocalFileMangerThreadPool() {
        if (localFileMangerThreadPool == null) {
            localFileMangerThreadPool = new LocalFileMangerThreadPool();
        }
        localFileMangerThreadPool.createPool(4, 12, 0L, 4);
        return localFileMangerThreadPool;
    }

    /**
     * VideoDownloadUtil sends all of its download operations to this one shared pool.
     */
    public static BaseThreadPool getMyDownloadThreadPool() {
        if (myDownloadThreadPool == null) {
            myDownloadThreadPool = new MyDownloadThreadPool();
        }
        myDownloadThreadPool.createPool(6, 12, 0L, 6);
        return myDownloadThreadPool;
    }

    public static BaseThreadPool getNetCheckThreadPool() {
        if (netCheckThreadPool == null) {
            netCheckThreadPool = new NetCheckThreadPool();
        }
        netCheckThreadPool.createPool(1, 2, 0L, 2);
        return netCheckThreadPool;
    }

    public static BaseThreadPool getPaymentThreadPool() {
        if (paymentThreadPool == null) {
            paymentThreadPool = new MyPaymentThreadPool();
        }
        paymentThreadPool.createPool(1, 2, 0L, 2);
        return paymentThreadPool;
    }

    public static BaseThreadPool getPicCatchThreadPool() {
        if (picCatchThreadPool == null) {
            picCatchThreadPool = new PicCatchThreadPool();
        }
        picCatchThreadPool.createPool(4, 5, 0L, 3);
        return picCatchThreadPool;
    }

    public static BaseThreadPool getSoundPlayThreadPool() {
        if (soundPlayThreadPool == null) {
            soundPlayThreadPool = new SoundPlayThreadPool();
        }
        soundPlayThreadPool.createPool(2, 5, 0L, 2);
        return soundPlayThreadPool;
    }

    public static BaseThreadPool getTfQueryThreadPool() {
        if (tfQueryThreadPool == null) {
            tfQueryThreadPool = new TFQueryThreadPool();
        }
        tfQueryThreadPool.createPool(3, 6, 0L, 2);
        return tfQueryThreadPool;
    }

    public static BaseThreadPool getVideoPlayThreadPool() {
        if (videoPlayThreadPool == null) {
            videoPlayThreadPool = new VideoPlayThreadPool();
        }
        videoPlayThreadPool.createPool(2, 5, 0L, 2);
        return videoPlayThreadPool;
    }
}
