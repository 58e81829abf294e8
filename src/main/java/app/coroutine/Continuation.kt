/*
 * Declares a continuation with a coroutine context and a resumeWith that takes a Result.
 */
package app.coroutine

import kotlin.SinceKotlin
import kotlin.coroutines.CoroutineContext

@SinceKotlin("1.3")
interface Continuation<in T> {
    public abstract val context: CoroutineContext
    public fun resumeWith(result: Result<T>): Unit
}
