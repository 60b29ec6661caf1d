/*
 * Supplies the React Native runtime with eleven native modules, each built from the
 * ReactApplicationContext it is handed. A new list with new module objects is made on every call,
 * so each React instance gets its own modules. JS reaches each module by the name that module
 * reports, not by its place in this list. This package contributes no view managers.
 */
package cn.com.talletia.rn.bridge.rnpackage;

import androidx.annotation.NonNull;

import cn.com.talletia.rn.bridge.rnmodel.RNContainerManager;
import cn.com.talletia.rn.bridge.rnmodel.RNCustomFetch;
import cn.com.talletia.rn.bridge.rnmodel.RNHeaderCacheManager;
import cn.com.talletia.rn.bridge.rnmodel.RNLocationDetectorModule;
import cn.com.talletia.rn.bridge.rnmodel.RNLogManager;
import cn.com.talletia.rn.bridge.rnmodel.RNSettingManager;
import cn.com.talletia.rn.bridge.rnmodel.ShareModule;
import cn.com.talletia.rn.bridge.rnmodel.SystemSettingsModule;
import cn.com.talletia.rn.bridge.rnmodel.NASModule;
import cn.com.talletia.rn.bridge.rnmodel.SmbUtilsModule;
import com.pelralor.react.MediaNativeModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the native modules that no other package lists (SLIJKPackage and SLPackage hold the rest).
 */
public class ZTEReactPackage implements ReactPackage {
    @Override
    public @NonNull List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // The list is fresh on every call, so modules are never shared between React instances.
        List<NativeModule> modules = new ArrayList<>();
        // area: rnhost
        modules.add(new RNContainerManager(reactContext));
        // area: base
        modules.add(new RNLogManager(reactContext));
        // area: ui
        modules.add(new RNCustomFetch(reactContext));
        modules.add(new RNHeaderCacheManager(reactContext));
        modules.add(new RNLocationDetectorModule(reactContext));
        modules.add(new RNSettingManager(reactContext));
        modules.add(new SystemSettingsModule(reactContext));
        modules.add(new MediaNativeModule(reactContext));
        // MediaNativeModule is a library class rather than one of this project's rnmodel modules,
        // but it is registered the same way.
        modules.add(new ShareModule(reactContext));
        // area: nas
        modules.add(new SmbUtilsModule(reactContext));
        modules.add(new NASModule(reactContext));
        // Two modules reporting the same name would clash, so a newly added module needs a name no
        // other package uses.
        return modules;
    }

    @Override
    public @NonNull List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // The empty list means this package registers no JS view components.
        return new ArrayList<>();
    }
}
