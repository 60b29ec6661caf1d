package cn.com.talletia.router.rnportrait

import cn.com.talletia.framework.base.IBaseServiceInterface

/**
 * The users' portraits kept on the phone, found at /cn_com_talletia_app_rnportrait/RNPortraitService.
 */
interface RNPortraitInterface : IBaseServiceInterface {
    /** Answers the local file of the portrait of empId, or "" when there is none. */
    fun getPortraitFilePath(empId: String, callBack: PortraitCallBack)
}

interface PortraitCallBack {
    fun callBack(avaterPath: String)
}
