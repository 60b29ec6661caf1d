package cn.com.talletia.rn.bridge.rnpackage

import cn.com.talletia.rn.bridge.rnpackage.sl.SLIJKPackage
import cn.com.talletia.rn.bridge.rnpackage.sl.SLPackage
import com.facebook.react.ReactPackage

/**
 * The only place the RN hosts (ZTEReactActivityDelegate, ZTEReactFragment) take their packages from: every
 * package, and so every native module and view manager, that an RN app can reach.
 */
object PackageManager {
    fun getRNPackages(): List<ReactPackage> = listOf(
        SLIJKPackage(),
        SLPackage(),
        ZTEReactPackage()
    )
}
