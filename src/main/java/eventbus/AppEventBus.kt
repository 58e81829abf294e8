/*
 * Wraps RxBus's shared default bus in a singleton whose post, register and unregister pass
 * straight through to it.
 */
package eventbus

import com.hwangjr.rxbus.Bus
import com.hwangjr.rxbus.RxBus

/**
 * The app's tagged event bus. It is RxBus's default bus, so objects registered here or directly on
 * RxBus.get() see the same posts; subscribers use @Subscribe(tags = [Tag(...)]).
 */
class AppEventBus private constructor(private val bus: Bus) {

    /**
     * Delivers event to the subscribers of tag whose parameter type matches the event's class.
     */
    fun post(tag: String, event: Any) {
        bus.post(tag, event)
    }

    fun register(subscriber: Any) {
        bus.register(subscriber)
    }

    fun unregister(subscriber: Any) {
        bus.unregister(subscriber)
    }

    companion object {
        @JvmStatic
        val instance: AppEventBus = AppEventBus(RxBus.get())
    }
}
