package cn.com.talletia.account

import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.framework.data.utils.CommonDataUtils
import cn.com.talletia.framework.data.utils.JsonUtil

/**
 * 账号服务入口: the current account is kept as JSON in MMKV under
 * [CommonDataUtils.CURRENT_ACCOUNT_SP].
 */
object AccountApiUtils {

    private val server = object : AccountApi {
        override fun getCurrentAccount(): Account? {
            val json = MmkvUtils.getString(CommonDataUtils.CURRENT_ACCOUNT_SP)
            return if (json.isEmpty()) null else JsonUtil.fromJson(json, Account::class.java)
        }
    }

    @JvmStatic
    fun getServer(): AccountApi? = server
}
