/*
 * Registers this bridge's native modules and view managers with React Native, which calls both
 * factory methods when it builds its module and view registries. Each call creates new instances.
 * There are six modules, including the system module defined alongside, and eleven view managers
 * for video players, image views and a pull-to-refresh container with its header and footer. Only
 * the image views receive the application context.
 */
package cn.com.talletia.rn.bridge.rnpackage.sl;

import androidx.annotation.NonNull;

import cn.com.talletia.rn.bridge.rnmodel.sl.FmBusinessModule;
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;
import cn.com.talletia.rn.bridge.rnmodel.sl.MMKVModule;
import cn.com.talletia.rn.bridge.rnmodel.sl.RNSensor;
import cn.com.talletia.rn.bridge.rnview.sl.EXOReactVideo;
import cn.com.talletia.rn.bridge.rnview.sl.GlideImageView;
import cn.com.talletia.rn.bridge.rnview.sl.IJKMultiReactVideo;
import cn.com.talletia.rn.bridge.rnview.sl.IJKReactVideo;
import cn.com.talletia.rn.bridge.rnview.sl.IJKReactVideo2;
import cn.com.talletia.rn.bridge.rnview.sl.LocalImageView;
import cn.com.talletia.rn.bridge.rnview.sl.NASImageView;
import cn.com.talletia.rn.bridge.rnview.sl.PullToRefresh.PullToRefreshFooterManager;
import cn.com.talletia.rn.bridge.rnview.sl.PullToRefresh.PullToRefreshHeaderManager;
import cn.com.talletia.rn.bridge.rnview.sl.PullToRefresh.PullToRefreshManager;
import cn.com.talletia.rn.bridge.rnview.sl.TFImageView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SLIJKPackage implements ReactPackage {
    @Override
    public @NonNull List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Copying into an ArrayList gives a list that can grow, unlike the fixed-size list that
        // Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(
                new RNSensor(reactContext, "RNSensorsAccelerometer", 1)
                , new IOTCameraIJKModule(reactContext)
                , new IOTCameraIJKModule2(reactContext)
                , new FmBusinessModule(reactContext)
                , new SLSystemModule(reactContext)
                , new MMKVModule(reactContext)
        ));
    }

    @Override
    public @NonNull List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // This is the fixed-size Arrays.asList list, so adding or removing entries on the returned
        // value throws UnsupportedOperationException.
        return Arrays.asList(
                new IJKReactVideo(),
                new IJKReactVideo2(),
                new IJKMultiReactVideo(),
                new EXOReactVideo(),

                new GlideImageView(reactContext),
                new TFImageView(reactContext),
                new NASImageView(reactContext),
                new LocalImageView(reactContext),

                new PullToRefreshManager(),
                new PullToRefreshHeaderManager(),
                new PullToRefreshFooterManager()
        );
    }
}
