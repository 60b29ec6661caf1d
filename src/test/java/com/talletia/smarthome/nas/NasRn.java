package com.talletia.smarthome.nas;

import android.app.Application;

import cn.com.talletia.rn.bridge.rnpackage.PackageManager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A React instance made as the app's RN hosts make it, from the app's package list, so a test
 * calls a module's @ReactMethods as JS would and reads the events the module sends to JS.
 */
public final class NasRn {
    public final ReactContext context;

    public NasRn(File folder) throws IOException {
        File bundle = new File(folder, "main.jsbundle");
        bundle.createNewFile();
        Application app = RuntimeEnvironment.getApplication();
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder().setApplication(app)
                .setJSBundleFile(bundle.getAbsolutePath());
        for (ReactPackage reactPackage : PackageManager.INSTANCE.getRNPackages()) {
            builder.addPackage(reactPackage);
        }
        ReactInstanceManager manager = builder.build();
        manager.createReactContextInBackground();
        context = manager.getCurrentReactContext();
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        return (T) context.getCatalystInstance().getNativeModule(name);
    }

    /** The arguments of every device event sent to JS under this name, in order. */
    public List<Object> events(String name) {
        List<Object> out = new ArrayList<>();
        for (CatalystInstance.JSCall call : context.getCatalystInstance().getJSCalls()) {
            if ("emit".equals(call.method) && name.equals(call.args[0])) {
                out.add(call.args[1]);
            }
        }
        return out;
    }

    public void destroy() {
        context.getCatalystInstance().destroy();
    }
}
