package com.inmobi.media

import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KProperty

/**
 * Kotlin delegates class
 *
 * A delegated property value once refreshed can be updated by calling [refresh] otherwise delegated logic is used
 *
 * @param cachedValue The delegated property value
 * @param refreshLogic Logic that updates the delegated property value when its refreshed
 * @param alwaysRefresh Call [refresh] every time on get of property
 *
 */

internal class RefreshValue<T>(
        @Volatile private var cachedValue: T,
        private val refreshLogic: () -> T,
        private val alwaysRefresh: Boolean = false,
        refreshNow: Boolean = false
) {
    private val refreshing = AtomicBoolean(false)
    var hasRefreshed = false

    init {
        if (refreshNow) {
            refresh()
        }
    }

    fun refresh() {
        // Only one refresh runs at a time. A call made while one is running is dropped, not
        // queued.
        if (refreshing.compareAndSet(false, true)) {
            // This is set before the new value arrives. Later gets stop triggering refreshes even
            // while the first is still running.
            hasRefreshed = true
            A9.c.launch {
                // Reset even when the logic throws, so later refreshes still run.
                try {
                    cachedValue = refreshLogic()
                } finally {
                    refreshing.set(false)
                }
            }
        }
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // This never waits. The current cached value is returned even while a refresh is pending.
        if (alwaysRefresh || !hasRefreshed) {
            refresh()
        }
        return cachedValue
    }
}
