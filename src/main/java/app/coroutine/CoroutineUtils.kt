/*
 * Starts a suspend lambda with a receiver at once: it creates the coroutine, intercepts it through
 * its dispatcher, and resumes it with Unit.
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

fun <R> (suspend R.() -> Unit).startCoroutine(receiver: R, completion: Continuation<Unit>) {
    createCoroutineUnintercepted(receiver, completion).intercepted().resumeWith(Result.success(Unit))
}
