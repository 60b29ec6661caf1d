package cn.com.talletia.router.rn

import android.os.Bundle

/**
 * describe:配置打开RN所需要的所有参数:给服务封装的
 *
 */
class RNServiceParams{
    constructor(){}
    var appId: String = ""
    var componentName: String = ""
    var iconUrl: String = ""
    var appName: String = ""
    var appNameEn: String = ""
    var paramKey: String = ""
    var paramValue: String = ""

    //RN启动后：设备向插件传递的参数 (a Bundle, so it stays out of the JSON that the route and rn_param1 carry)
    @Transient
    var rnLaunchDeviceParams: Bundle? = null

    var supportRNUpdate:Boolean = true
}
