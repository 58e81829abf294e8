/*
 * Loads bitmaps from BitmapCache by asset name or resource id, and keeps a tally of every acquire
 * made through this manager so releaseAll can give them all back at once. The async loads look up
 * the cache on the io scheduler and deliver the result on the main thread. On success the ref is
 * acquired, its count is raised, and the bitmap goes to the success callback. On error the
 * exception is recorded and logged, then passed to the optional failure callback.
 */
package app.bitmap

import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap

class BitmapLoadManager {
    /**
     * The map compares refs by cache key, and each value is the number of acquires done here for
     * that key; e.g. two loads of one asset store 2.
     */
    private val refCounts = ConcurrentHashMap<RefCountedBitmap, Int>()
    private val disposables = CompositeDisposable()

    private fun ignoreAssetCompletion() {
    }

    private fun ignoreCompletion() {
    }

    fun loadAsset(assetsName: String, success: (Bitmap) -> Unit, failure: ((Throwable) -> Unit)? = null) {
        val disposable = Observable.create { emitter: ObservableEmitter<RefCountedBitmap> ->
            emitter.onNext(BitmapCache.getInstance().getResourceByName(assetsName))
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ ref: RefCountedBitmap ->
                    ref.acquire()
                    // The first acquire of a key stores 1 and later ones add 1, so the count
                    // matches the acquire calls made through this manager.
                    if (refCounts[ref] == null) {
                        refCounts[ref] = 1
                    } else {
                        refCounts[ref] = refCounts[ref]!! + 1
                    }
                    // Each acquire above is matched by one unit of the count that releaseAll
                    // passes to release.
                    success.invoke(ref.getBitmap()!!)
                }, { e: Throwable ->
                    FirebaseCrashlytics.getInstance().recordException(e)
                    Log.e("LoadManager", "load bitmap assets:$assetsName fail:$e")
                    e.printStackTrace()
                    failure?.invoke(e)
                }) { ignoreAssetCompletion() }
        // Kept so that releaseAll can dispose a load whose result has not arrived yet.
        disposables.add(disposable)
    }

    /**
     * Runs the cache lookup on the calling thread. It returns null if the lookup throws (after
     * recording the exception) or if the bitmap has been recycled.
     */
    fun loadAssetSync(assetsName: String): Bitmap? {
        try {
            val ref = BitmapCache.getInstance().getResourceByName(assetsName)
            ref.acquire()
            if (refCounts[ref] == null) {
                refCounts[ref] = 1
            } else {
                refCounts[ref] = refCounts[ref]!! + 1
            }
            return ref.getBitmap()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e("LoadManager", "load bitmap sync assets:$assetsName fail:$e")
            e.printStackTrace()
        }
        return null
    }

    /**
     * Same flow as loadAsset, keyed by resource id, but the caller must pass failure explicitly.
     */
    fun loadResource(resId: Int, success: (Bitmap) -> Unit, failure: ((Throwable) -> Unit)?) {
        val disposable = Observable.create { emitter: ObservableEmitter<RefCountedBitmap> ->
            emitter.onNext(BitmapCache.getInstance().getResourceById(resId))
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ ref: RefCountedBitmap ->
                    ref.acquire()
                    if (refCounts[ref] == null) {
                        refCounts[ref] = 1
                    } else {
                        refCounts[ref] = refCounts[ref]!! + 1
                    }
                    success.invoke(ref.getBitmap()!!)
                }, { e: Throwable ->
                    FirebaseCrashlytics.getInstance().recordException(e)
                    Log.e("LoadManager", "load bitmap resource:$resId fail:$e")
                    e.printStackTrace()
                    failure?.invoke(e)
                }) { ignoreCompletion() }
        disposables.add(disposable)
    }

    fun releaseAll() {
        disposables.dispose()
        // Each key is released by its whole tally in one call; e.g. a count of 3 calls release(3),
        // which subtracts 3 from the bitmap's refCount.
        for ((key, value) in refCounts) {
            key.release(value)
        }
        // Clearing means a second releaseAll does not release the same counts again.
        refCounts.clear()
    }

    /**
     * Failures are ignored, so the ImageView keeps whatever image it already had.
     */
    fun loadResourceInto(resId: Int, target: ImageView) {
        loadResource(resId, success = {
            target.setImageBitmap(it)
        }, failure = {

        })
    }
}
