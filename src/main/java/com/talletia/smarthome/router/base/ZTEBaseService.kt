package com.talletia.smarthome.router.base

import android.content.Context
import androidx.lifecycle.MutableLiveData
import cn.com.talletia.router.base.IZTEBaseInterface
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * One instance for the app (ARouter keeps providers): the home screen stays open until false is
 * posted, and retries its RN page on every value posted to rnReTryLiveData.
 */
@Route(path = "/cn_com_talletia_base/zteBaseService")
class ZTEBaseService : IZTEBaseInterface {
    override val homeLiveData = MutableLiveData(true)
    override val rnReTryLiveData = MutableLiveData<Boolean>()

    override fun init(context: Context?) {
    }
}
