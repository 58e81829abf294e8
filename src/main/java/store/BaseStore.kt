/*
 * Gives store subclasses the bus they were built with, reachable only through post.
 */
package store

import eventbus.AppEventBus

/**
 * Base of the bus-driven stores: each store registers itself on the bus for its load tags and
 * posts its results back on it.
 */
abstract class BaseStore(private val bus: AppEventBus) {

    protected fun post(tag: String, event: Any) {
        bus.post(tag, event)
    }

    /**
     * Marker of the events a store posts.
     */
    interface Event
}
