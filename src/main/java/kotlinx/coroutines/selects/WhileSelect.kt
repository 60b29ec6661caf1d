/*
 * Runs a fresh select in every round, each with a new builder scope, and repeats until the chosen
 * clause returns false.
 */
package kotlinx.coroutines.selects

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

@ExperimentalCoroutinesApi
public suspend inline fun whileSelect(crossinline builder: SelectBuilder<Boolean>.() -> Unit) {
    do {
        // Each round suspends on its own; the Boolean from the selected clause decides whether the
        // loop runs again.
        val shouldContinue = suspendCoroutineUninterceptedOrReturn<Boolean> sc@ { uCont ->
            val scope = SelectBuilderImpl(uCont)
            try {
                builder(scope)
            } catch (e: Throwable) {
                scope.handleBuilderException(e)
            }
            scope.getResult()
        }
    } while (shouldContinue)
}
