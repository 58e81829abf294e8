/*
 * One shared HashMap behind a private constructor; getCache returns the live map itself, so
 * callers remove entries from it directly.
 */
package cache

/**
 * Process-wide key-to-object map that screens use to hand data to the next screen; the reader
 * removes what it takes.
 */
class DataCache private constructor() {

    private val map: MutableMap<String, Any?> = HashMap()

    /**
     * A value may be null, and a key already present has its old value replaced.
     */
    fun put(key: String, value: Any?) {
        map[key] = value
    }

    fun getCache(): MutableMap<String, Any?> {
        return map
    }

    companion object {
        @JvmStatic
        val instance: DataCache = DataCache()
    }
}
