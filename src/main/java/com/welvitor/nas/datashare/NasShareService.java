/*
 * A bound Android service that gives every client the same SharedBinder, created along with the
 * service instance. Each remote getter reads a string from MmkvUtils under its own key (storage,
 * speeds or HomeGard). It passes the service's rateInfo string along with an empty string and
 * null.
 */
package com.welvitor.nas.datashare;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import cn.com.talletia.android.util.MmkvUtils;

import com.tencent.mars.xlog.Log;

public class NasShareService extends Service {
    public static String TAG = NasShareService.class.getSimpleName();

    /**
     * JSON text holding up and down rates and a quality label, passed into each MmkvUtils lookup.
     */
    public String rateInfo = "{\"UpRate\":\"3.0Mb/s\",\"DownRate\":\"1.2Mb/s\",\"quality\":\"优\"}";

    /**
     * 客户端回调列表
     */
    public final RemoteCallbackList<ILauncherSharedInterface> callbacks = new RemoteCallbackList<>();

    public final IBinder binder = new SharedBinder();

    /**
     * Static accessor that the inner binder uses to read rateInfo from the enclosing service.
     */
    public static String getRateInfo(NasShareService nasShareService) {
        return nasShareService.rateInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Returns the single binder field, so all bound clients talk to the same stub.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    public final void register(ILauncherSharedInterface cb) {
    }

    public final void unregister(ILauncherSharedInterface cb) {
    }

    /**
     * An inner class rather than a static one, so each getter can reach the enclosing service
     * through NasShareService.this.
     */
    public class SharedBinder extends ILauncherSharedInterface.Stub {

        @Override
        public String getNasStorage() throws RemoteException {
            MmkvUtils mmkvUtils = MmkvUtils.INSTANCE;
            return mmkvUtils.getString("storage", NasShareService.getRateInfo(NasShareService.this), "", null);
        }

        @Override
        public String getNetSpeed() throws RemoteException {
            MmkvUtils mmkvUtils = MmkvUtils.INSTANCE;
            return mmkvUtils.getString("speeds", NasShareService.getRateInfo(NasShareService.this),"", null);
        }

        @Override
        public String getHomeGardData() throws RemoteException {
            MmkvUtils mmkvUtils = MmkvUtils.INSTANCE;
            return mmkvUtils.getString("HomeGard", NasShareService.getRateInfo(NasShareService.this),"", null);
        }
    }
}
