package cn.com.talletia.rn.core

import android.content.Context
import cn.com.talletia.router.rn.RNContainerConfig
import cn.com.talletia.router.rn.RNContainerInterface
import cn.com.talletia.router.rn.RNServiceParams
import cn.com.talletia.router.rn.RN_SERVICE
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter

/**
 * The RN container service: opens the RN app the params name in RNServiceActivity, with the default container
 * config, as RNContainerManager.openNewRN does.
 */
@Route(path = RN_SERVICE)
class RNContainerService : RNContainerInterface {
    private var context: Context? = null

    override fun init(context: Context?) {
        this.context = context
    }

    override fun startRNServiceActivity(params: RNServiceParams) {
        ARouter.getInstance()
            .build("/cn_com_talletia_rn/rn/rnservice")
            .withObject("rn_param", params)
            .withObject("rn_config", RNContainerConfig())
            .navigation(context)
    }
}
