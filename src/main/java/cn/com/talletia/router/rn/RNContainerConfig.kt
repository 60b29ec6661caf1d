package cn.com.talletia.router.rn

/**
 * describe:RN容器的配置: offline (factory settings) mode loads the bundle on disk when the update check fails;
 * isTestEnv checks updates against the test server.
 */
class RNContainerConfig(enableFactorySettings: Boolean = false) {
    var offline: Boolean = enableFactorySettings
    var isTestEnv: Boolean = false
}
