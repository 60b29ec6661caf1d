/*
 * Service contract reached through the AIProcessorService path: set up a model with a Context,
 * turn the content at a Uri into a String result, release it, and report the model version.
 */
package com.talletia.smarthome.router.AIProcessor;

import android.content.Context;
import android.net.Uri;

import cn.com.talletia.framework.base.IBaseServiceInterface;

public interface AIProcessorInterface extends IBaseServiceInterface {
    String APP_AIPROCESSOR_SERVICE = "/AIProcessor/AIProcessorService";

    void initModel(Context context);

    String process(Uri uri);

    void release();

    String getModelVersion();
}
