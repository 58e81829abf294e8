/*
 * Routes errors that RxJava cannot deliver to one handler the app supplies.
 */
package errors

import io.reactivex.plugins.RxJavaPlugins

object ErrorHooks {

    /**
     * Installs the handler for errors that reach RxJava's global error hook (errors no subscriber
     * can take, such as one thrown after a dispose), so they are handed over instead of crashing.
     */
    fun setErrorHandler(handler: (Throwable) -> Unit) {
        // RxJavaPlugins keeps a single handler, so each call replaces the one set before.
        RxJavaPlugins.setErrorHandler { handler(it) }
    }
}
