package cn.com.talletia.app.ztelogupload.manager

/**
 * A delegate that a [ResettableLazyManager] can put back to its uninitialised state.
 */
interface Resettable {
    fun reset()
}

fun resettableManager(): ResettableLazyManager = ResettableLazyManager()

fun <PROPTYPE> resettableLazy(manager: ResettableLazyManager, init: () -> PROPTYPE): ResettableLazy<PROPTYPE> =
    ResettableLazy(manager, init)
