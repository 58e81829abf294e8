/*
 * Helpers that route executor calls into dispatchDelayed and turn exceptions into Boolean results.
 */
package app.dispatch

class ExecutorUtils {

    companion object {

        /**
         * A zero-delay dispatchDelayed; with AbstractDelayedExecutor this reaches enqueueDelayed,
         * never enqueue.
         */
        inline fun executeNow(executor: DelayedExecutor, command: Runnable) {
            executor.dispatchDelayed(command, 0)
        }

        /**
         * False only when execute throws, which needs enqueueDelayed to throw.
         */
        fun tryExecute(executor: DelayedExecutor, command: Runnable): Boolean = runCatching {
            executor.execute(command)
        }.isSuccess

        fun tryPostDelayed(executor: DelayedExecutor, command: Runnable, delay: Long): Boolean = runCatching {
            executor.dispatchDelayed(command, delay)
        }.isSuccess

    }

}
