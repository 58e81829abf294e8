/*
 * Groups the marker interface that bus event classes implement.
 */
package event

object AppEvent {

    /**
     * Marker of the events the beans post on the event bus.
     */
    interface Event
}
