package action

/**
 * Payload of the load requests posted to the stores ("load-map", "init-load-map", "GET_VERSION",
 * "load-character", "load-draw-works"); the tag says what to load.
 */
class BusAction
