package cn.com.talletia.router.rn

import com.alibaba.android.arouter.facade.template.IProvider

const val MODULE_NAME = "/cn_com_talletia_rn"
const val RN_SERVICE = "$MODULE_NAME/rnService"
const val RN_VERSION = "2.2"
const val RN_VERSION_ZLIFE = "3.01"

/**
 * The RN container service at route [RN_SERVICE]: opens an RN app in the RN activity.
 */
interface RNContainerInterface : IProvider {
    fun startRNServiceActivity(params: RNServiceParams)
}
