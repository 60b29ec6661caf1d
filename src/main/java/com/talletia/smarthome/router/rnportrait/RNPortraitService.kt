/*
 * init fixes the portrait folder under the files folder, and getPortraitFilePath answers at once
 * through the callback.
 */
package com.talletia.smarthome.router.rnportrait

import android.content.Context
import cn.com.talletia.router.rnportrait.PortraitCallBack
import cn.com.talletia.router.rnportrait.RNPortraitInterface
import com.alibaba.android.arouter.facade.annotation.Route
import java.io.File

/**
 * Portraits are cached as files/portrait/<empId>.jpg; the path of the cached one is answered.
 */
@Route(path = "/cn_com_talletia_app_rnportrait/RNPortraitService")
class RNPortraitService : RNPortraitInterface {
    private var portraitDir: File? = null

    override fun init(context: Context?) {
        // A null context leaves the folder null, so every later lookup answers the empty string.
        portraitDir = context?.let { File(it.filesDir, "portrait") }
    }

    override fun getPortraitFilePath(empId: String, callBack: PortraitCallBack) {
        val file = portraitDir?.let { File(it, "$empId.jpg") }
        // A missing or empty file, or a service that was never initialised, answers the empty
        // string rather than a path; for empId 42 the path ends in portrait/42.jpg.
        callBack.callBack(if (file != null && file.isFile && file.length() > 0) file.absolutePath else "")
    }

    override fun onDestroy() {
    }
}
