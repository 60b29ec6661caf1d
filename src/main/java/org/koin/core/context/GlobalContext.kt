/*
 * Top-level helpers that start and stop one global Koin application held by GlobalContext, and
 * load or unload its modules.
 */
package org.koin.core.context

import org.koin.core.KoinApplication
import org.koin.core.error.KoinAppAlreadyStartedException
import org.koin.core.module.Module

fun loadKoinModules(module : Module) {
    // No started check is made here, so an application must already be started through startKoin.
    GlobalContext.get().modules(listOf(module))
}

@Throws(KoinAppAlreadyStartedException::class)
fun startKoin(appDeclaration: KoinApplication.() -> Unit): KoinApplication {
    return KoinApplication.create().apply {
        // Order matters: the app is registered globally first, then configured by appDeclaration,
        // and only after that are eager instances created.
        GlobalContext.start(this)
        appDeclaration()
        createEagerInstances()
    }
}

fun unloadKoinModules(module: Module) {
    GlobalContext.get().unloadModules(listOf(module))
}

fun loadKoinModules(modules : List<Module>) {
    GlobalContext.get().modules(modules)
}

fun unloadKoinModules(modules: List<Module>) {
    GlobalContext.get().unloadModules(modules)
}

fun stopKoin(){
    GlobalContext.stop()
}
