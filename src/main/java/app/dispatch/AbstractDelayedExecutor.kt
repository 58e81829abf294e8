/*
 * Funnels every entry point into two abstract hooks: dispatch reaches enqueue, while
 * dispatchDelayed, postDelayed, post and execute all reach enqueueDelayed, the last two with a
 * delay of 0. Failures from a() and enqueue are swallowed. An enqueueDelayed failure reaches the
 * caller, and post and postDelayed turn it into false.
 */
package app.dispatch

import io.bidmachine.util.b_2

abstract class AbstractDelayedExecutor : DelayedExecutor {

    override fun dispatch(r: Runnable) {
        runTask(r, immediate = true)
    }

    override fun dispatchDelayed(r: Runnable, delay: Long) {
        // With immediate = false, runTask only calls a(false) on a b_2 task; queueing happens on
        // the next line, outside runCatching, so its exceptions propagate.
        runTask(r, immediate = false)
        enqueueDelayed(r, delay)
    }

    override fun postDelayed(r: Runnable, delay: Long): Boolean {
        return ExecutorUtils.tryPostDelayed(this, r, delay)
    }

    override fun post(r: Runnable): Boolean {
        return ExecutorUtils.tryExecute(this, r)
    }

    override fun execute(command: Runnable) {
        ExecutorUtils.executeNow(this, command)
    }

    protected abstract fun enqueue(r: Runnable)

    protected abstract fun enqueueDelayed(r: Runnable, delay: Long)

    // Tells the task whether it runs immediately, then enqueues an immediate one (dispatchDelayed
    // queues the other itself); any failure is swallowed.
    private fun runTask(r: Runnable, immediate: Boolean) {
        if (r is b_2) {
            runCatching {
                r.a(immediate)
            }
        }
        if (immediate) {
            runCatching {
                enqueue(r)
            }
        }
    }
}
