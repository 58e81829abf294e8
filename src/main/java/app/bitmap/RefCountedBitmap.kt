/*
 * Wraps a cached bitmap with a use count. release subtracts a batch and tells the listener
 * whenever the count ends at zero or below. Equality and hash depend only on the key, so refs with
 * the same key act as one.
 */
package app.bitmap

import android.graphics.Bitmap

class RefCountedBitmap(private val key: Any, private val resourceListener: ResourceListener, private val bitmap: Bitmap) {
    @Volatile
    private var refCount = 0

    @Synchronized
    fun acquire() {
        ++refCount
    }

    fun getBitmap(): Bitmap? {
        return if (bitmap.isRecycled) {
            null
        } else {
            bitmap
        }
    }

    @Synchronized
    fun release(count: Int) {
        refCount -= count
        // For example, one acquire followed by release(3) leaves -2, and the listener still fires.
        if (refCount <= 0) {
            resourceListener.onReleased(key, this)
        }
    }

    override fun equals(other: Any?): Boolean {
        val o = other as? RefCountedBitmap
        return o != null && o.key == key
    }

    override fun hashCode(): Int {
        return key.hashCode() * 31
    }

    interface ResourceListener {
        fun onReleased(key: Any, ref: RefCountedBitmap)
    }
}
