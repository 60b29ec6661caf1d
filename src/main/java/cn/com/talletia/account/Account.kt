package cn.com.talletia.account

/**
 * 账号信息
 */
data class Account(
    val userId: String? = null,
    val mobile: String? = null,
    val nameZn: String? = null,
    val nameEn: String? = null
)

/**
 * 账号服务: the signed-in account, if any.
 */
interface AccountApi {
    fun getCurrentAccount(): Account?
}
