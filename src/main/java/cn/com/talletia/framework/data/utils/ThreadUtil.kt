package cn.com.talletia.framework.data.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 线程工具: IO work on a shared pool of named threads.
 */
object ThreadUtil {
    private val ioExecutor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "ThreadUtil-io") }

    @JvmStatic
    fun executorIORunnable(runnable: () -> Unit, name: String) {
        ioExecutor.execute {
            Thread.currentThread().name = name
            runnable()
        }
    }
}
