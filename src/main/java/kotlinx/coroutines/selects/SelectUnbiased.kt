/*
 * Suspends until one clause registered by the builder is selected, picking among ready clauses at
 * random rather than in declaration order.
 */
package kotlinx.coroutines.selects

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

public suspend inline fun <R> selectUnbiased(crossinline builder: SelectBuilder<R>.() -> Unit): R =
    suspendCoroutineUninterceptedOrReturn sc@ { uCont ->
        val scope = UnbiasedSelectBuilderImpl(uCont)
        try {
            builder(scope)
        } catch (e: Throwable) {
            // A throwing builder is passed to the scope instead of escaping the suspend lambda.
            scope.handleBuilderException(e)
        }
        scope.initSelectResult()
    }
