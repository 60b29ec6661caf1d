/*
 * Shared constant values for share status codes and a stored account key.
 */
package cn.com.talletia.framework.data.utils

object CommonDataUtils {
    const val SHARE_CREATE_NEW_GROUP = "1"

    const val SHARE_STATUS_ERROR = "0"

    /**
     * 当前账号
     */
    const val CURRENT_ACCOUNT_SP = "current_account"
}
