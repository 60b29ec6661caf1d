package cn.com.talletia.router.base

import androidx.lifecycle.MutableLiveData
import com.alibaba.android.arouter.facade.template.IProvider

/**
 * The base service found at route /cn_com_talletia_base/zteBaseService: what the home screen
 * listens to. false on homeLiveData closes the home screen; a value on rnReTryLiveData makes it
 * retry loading its RN page.
 */
interface IZTEBaseInterface : IProvider {
    val homeLiveData: MutableLiveData<Boolean>
    val rnReTryLiveData: MutableLiveData<Boolean>
}
