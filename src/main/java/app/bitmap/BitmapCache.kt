/*
 * Keeps bitmaps decoded from Android resources, asset files and drawing-work files in one
 * process-wide LruCache, sized in kilobytes. A second map holds the bitmaps that are currently
 * lent out as RefCountedBitmap. Resource lookups check the lent map first, then the LRU, and
 * decode only on a miss. A bitmap moved into the lent map is removed from the LRU so eviction
 * cannot drop it, and onReleased puts it back. getWorkBitmap returns plain bitmaps that are tiled
 * and optionally grayscaled, then cached under a key built from the user, uuid, width and
 * grayscale flag.
 */
package app.bitmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.utils.AssetsUtil
import com.evrarel.pixelworld.utils.BitmapUtil
import helper.ContextHelper
import java.io.File
import java.io.IOException

/**
 * Memory cache of bitmaps sized in kilobytes. Bitmaps handed out as [RefCountedBitmap]
 * are kept out of the LRU cache until they are released again.
 */
class BitmapCache(maxSize: Int) : LruCache<Any, Bitmap>(maxSize), RefCountedBitmap.ResourceListener {
    companion object {
        /**
         * Capacity is an eighth of the maximum heap, in KB to match sizeOf; a 256 MB heap gives
         * 262144 / 8 = 32768 KB.
         */
        private val instance: BitmapCache = BitmapCache((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt())

        @JvmStatic
        fun getInstance(): BitmapCache {
            return instance
        }
    }

    /**
     * Keys here are the same Int ids or asset names used in the LRU; an entry taken by a
     * getResource method is in this map, not the LRU.
     */
    private val resources: MutableMap<Any, RefCountedBitmap> = mutableMapOf()

    /**
     * The input is recycled after conversion, so only the returned gray bitmap may be used
     * afterwards.
     */
    private fun toGrayscale(bmpOriginal: Bitmap): Bitmap {
        val bmpGrayscale = BitmapUtil.getGrayBitmap(bmpOriginal)
        ContextHelper.recycle(bmpOriginal)
        return bmpGrayscale
    }

    /**
     * Any failure to open or decode yields null, whereas loadAssetStrict lets the IOException
     * reach the caller.
     */
    private fun loadAsset(path: String): Bitmap? {
        return try {
            BitmapFactory.decodeStream(
                ContextHelper.getContext(this).assets.open(AssetsUtil.materialsworksDes + path)
            )
        } catch (e: Exception) {
            null
        }
    }

    @Throws(IOException::class)
    private fun loadAssetStrict(path: String): Bitmap {
        return BitmapFactory.decodeStream(
            ContextHelper.getContext(this).assets.open(AssetsUtil.materialsworksDes + path)
        )
    }

    private fun loadResource(res: Int): Bitmap {
        return BitmapFactory.decodeResource(ContextHelper.getContext(this).resources, res)
    }

    private fun loadFile(path: File): Bitmap? {
        return try {
            BitmapFactory.decodeFile(path.absolutePath)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A bitmap recycled by someone else counts as a miss, so the caller decodes a fresh one.
     */
    private fun getCached(key: Any): Bitmap? {
        key.let {
            get(key)?.let {
                if (it.isRecycled) return null
                return it
            }
        }
        return null
    }

    /**
     * The drawn cache file wins over the plain cache file; null when neither exists.
     */
    private fun loadWorkFile(work: DrawWork): Bitmap? {
        val file = if (work.drawCacheFile.exists()) {
            work.drawCacheFile
        } else {
            work.cacheFile
        }

        if (!file.exists()) return null

        return loadFile(file)
    }

    private fun loadWorkBitmap(work: DrawWork): Bitmap? {

        loadWorkFile(work)?.let {
            return it
        }

        // Asset fallback runs only when no file decoded, and its result, even null, is returned.
        work.assets?.let {
            return loadAsset(it)
        }

        return null
    }

    /**
     * The bitmap, if still present, becomes evictable again in the LRU, and dropping the key lets
     * the next lookup find it there.
     */
    override fun onReleased(key: Any, resource: RefCountedBitmap) {
        resource.getBitmap()?.let { put(key, it) }
        resources.remove(key)
    }

    fun getResourceById(id: Int): RefCountedBitmap {
        // Unlike getResourceByName, a lent entry is returned even if its bitmap is gone.
        resources[id]?.let {
            return it
        }

        getCached(id)?.let {
            // Taken out of the LRU so eviction cannot remove a bitmap while it is lent.
            remove(id)
            resources[id] = RefCountedBitmap(id, this, it)
            return resources[id]!!
        }

        val bitmap = loadResource(id)
        val resource = RefCountedBitmap(id, this, bitmap)
        resources[id] = resource
        return resource
    }

    @Throws(IOException::class)
    fun getResourceByName(assetsName: String): RefCountedBitmap {
        // A bitmap recycled by its user (the map recycles its pieces on close) is loaded again.
        resources[assetsName]?.takeIf { it.getBitmap() != null }?.let {
            return it
        }

        getCached(assetsName)?.let {
            remove(assetsName)
            resources[assetsName] = RefCountedBitmap(assetsName, this, it)
            return resources[assetsName]!!
        }

        // An IOException propagates here before anything is registered.
        val bitmap = loadAssetStrict(assetsName)
        val resource = RefCountedBitmap(assetsName, this, bitmap)
        resources[assetsName] = resource
        return resource
    }

    fun getWorkBitmap(work: DrawWork, grayscale: Boolean, width: Float): Bitmap? {
        if (work.uuid.isNullOrEmpty()) return null
        // The cache key combines user, work and the requested rendering options
        val key =
            (AuthManager.instance.currentUserId ?: "default") +
                    work.uuid +
                    width +
                    grayscale.toString()
        getCached(key)?.let {
            return it
        }
        loadWorkBitmap(work)?.let {
            var result = it
            // A width of 0 means the bitmap is used untiled.
            if (width != 0F) {
                if (work.repeatWidth == 0) {
                    // Computed once and stored on the work; with 1080 screen pixels and width 120
                    // it is 9, and later calls reuse it whatever width they pass.
                    work.repeatWidth = (BitmapUtil.getWidthPixels() / width).toInt()
                }
                result = BitmapUtil.createRepeater(work.repeatWidth, it)
            }
            if (grayscale) {
                result = toGrayscale(result)
            }
            put(key, result)
            return result
        }

        return null
    }

    protected fun sizeInKb(key: Any, value: Bitmap): Int {
        return value.byteCount / 1024
    }

    /**
     * A bitmap under 1024 bytes counts as 0 KB.
     */
    override fun sizeOf(key: Any, value: Bitmap): Int {
        return sizeInKb(key, value)
    }
}
