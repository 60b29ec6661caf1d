/*
 * Wraps a Kotlin lazy that can be rebuilt: the first read registers this delegate with the manager
 * and runs init, and reset swaps in a fresh, uninitialized lazy.
 */
package cn.com.talletia.app.ztelogupload.manager

import kotlin.reflect.KProperty

/**
 *@Description: 代理，监管委托实现类
 */
class ResettableLazy<PROPTYPE> constructor(
    val manager: ResettableLazyManager,
    val init: () -> PROPTYPE
) : Resettable {
    @Volatile
    var lazyHolder = makeInitBlock()

    fun makeInitBlock() = lazy {
        manager.register(this)
        init()
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): PROPTYPE =
        lazyHolder.getValue(thisRef, property)

    override fun reset() {
        lazyHolder = makeInitBlock()
    }
}
