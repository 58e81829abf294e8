/*
 * Loads bitmaps from resources or assets through BitmapProvider and counts how many times this
 * manager has acquired each CachedBitmap. The async loaders run the provider on the IO scheduler
 * and deliver on the main thread, acquiring and counting only on success. loadAssetBlocking does
 * the same on the calling thread. release disposes all pending loads and releases each cached
 * bitmap once for each recorded acquire.
 */
package com.evrarel.pixelworld.bitmapCache

import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.ConcurrentHashMap

class LoadManager {

    /**
     * Number of acquires made through this manager for each cached bitmap.
     */
    private val refCounts: ConcurrentHashMap<CachedBitmap, Int>
    private val disposables: CompositeDisposable

    init {
        refCounts = ConcurrentHashMap()
        disposables = CompositeDisposable()
    }

    /**
     * Load errors are ignored here apart from the logging in loadResource, so the view keeps
     * whatever it showed before.
     */
    fun loadResourceInto(resId: Int, target: ImageView) {

        loadResource(resId, {
            target.setImageBitmap(it)
        }, {

        })

    }

    //加载资源图片
    fun loadResource(resId: Int, success: ((bitmap: Bitmap) -> Unit), err: ((err: Throwable) -> Unit)?) {
        val observable = Observable.create<CachedBitmap> { emitter ->
            val cache = BitmapProvider.INSTANCE_HOLDER.instance.loadResourceBitmap(resId)
            emitter.onNext(cache)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        val disposable = observable.subscribe({
            // Each delivered bitmap is acquired once and counted here so that release can hand
            // back exactly that many references.
            it.acquire()
            if (refCounts[it] == null)
                refCounts[it] = 1
            else
                refCounts[it] = refCounts[it]!! + 1
            success(it.bitmap!!)
        }, {
            // Failures go to Crashlytics and the log before the optional err callback; nothing is
            // acquired or counted.
            FirebaseCrashlytics.getInstance().recordException(it);
            Log.e("LoadManager", "load bitmap resource:" + resId + " fail:" + it)
            it.printStackTrace()
            err?.invoke(it)
        }, {

        })
        disposables.add(disposable)


    }

    //加载assets里的图片
    fun loadAsset(assetsName: String, success: ((bitmap: Bitmap) -> Unit), err: ((err: Throwable) -> Unit)? = null) {
        val observable = Observable.create<CachedBitmap> { emitter ->
            val cache = BitmapProvider.INSTANCE_HOLDER.instance.loadAssetBitmap(assetsName)
            emitter.onNext(cache)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        val disposable = observable.subscribe({
            it.acquire()
            if (refCounts[it] == null)
                refCounts[it] = 1
            else
                refCounts[it] = refCounts[it]!! + 1
            success(it.bitmap!!)
        }, {
            FirebaseCrashlytics.getInstance().recordException(it);
            Log.e("LoadManager", "load bitmap assets:" + assetsName + " fail:" + it)
            it.printStackTrace()
            err?.invoke(it)
        }, {

        })
        disposables.add(disposable)

    }

    //同步加载assets里的图片
    fun loadAssetBlocking(assetsName: String): Bitmap? {
        // Returns null on any exception after recording it. A success is counted just like an
        // async load.
        try {
            val cache = BitmapProvider.INSTANCE_HOLDER.instance.loadAssetBitmap(assetsName)
            cache.acquire()
            if (refCounts[cache] == null)
                refCounts[cache] = 1
            else
                refCounts[cache] = refCounts[cache]!! + 1
            return cache.bitmap
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("LoadManager", "load bitmap sync assets:" + assetsName + " fail:" + e)
            e.printStackTrace()
        }


        return null
    }

    fun release() {
        // Once disposed, the composite disposes anything added later, so loads started after
        // release never deliver.
        disposables.dispose()
        for (entity in refCounts.entries) {
            // Passes the stored count, for example 3 for a bitmap loaded three times. The map is
            // then cleared, so a second release hands nothing back.
            entity.key.release(entity.value)
        }
        refCounts.clear()

    }

    companion object
}
