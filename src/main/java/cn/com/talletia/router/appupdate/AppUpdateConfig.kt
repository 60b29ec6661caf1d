package cn.com.talletia.router.appupdate

/**
 * describe:用户可配置的
 *
 */
data class AppUpdateConfig ( val isTestEnv:Boolean = false,
                             val usePatch:Boolean = true,
                             //是否是原生应用。
                             val isNativeApplication: Boolean = true,
                             //RNversion
                             val rnVersion: String = "2.1")
