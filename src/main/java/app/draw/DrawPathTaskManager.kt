/*
 * Loads each work's saved draw path from Firestore, with at most maxConcurrent (1) loads at once,
 * and rebuilds the work's progress and cached picture from it. addTask starts a load while a slot
 * is free and queues the work otherwise. Every load that ends, by success or error, frees its slot
 * and pulls the next queued work through runNext. A load decodes the work's source picture and
 * compares the stored path with any local trail. When the stored one has more cells, it saves
 * counts to the local cache, writes a PNG of the rebuilt cells and signals the work on the main
 * thread.
 */
package app.draw

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.color.data.DrawingUnit
import com.evrarel.pixelworld.drawboard.SourceDrawHelper
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.firebase.FirestoreRepository
import com.evrarel.pixelworld.utils.AssetsUtil
import com.cyroren.colour.utils.ImageProcessor
import helper.ContextHelper
import io.reactivex.disposables.Disposable
import java.io.FileOutputStream
import cache.TownletCacheHolder
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DrawPathTaskManager {
    companion object {
        /**
         * The concurrency limit only counts loads started through the same manager, so callers
         * share this one instance to have it apply across them.
         */
        val instance = DrawPathTaskManager()
    }

    /**
     * Works waiting for a slot, oldest first; enqueue removes an equal entry before adding, so a
     * work is listed once.
     */
    private val pendingWorks = arrayListOf<DrawWork>()
    /**
     * Townlet uuid for each queued work uuid, read by runNext when the work is started and
     * overwritten when the same work is queued again.
     */
    private val townletUuids = linkedMapOf<String, String>()
    private val subscriptions = linkedMapOf<String, Disposable>()
    private var maxConcurrent = 1
    /**
     * Loads started and not yet ended or cancelled; raised in startLoading and lowered through
     * runNext.
     */
    private var runningCount = 0


    /**
     * 添加任务：未达到并发上限时直接加载，否则加入队列
     *
     * @param townletUuid 所属小镇的 uuid
     * @param work 要加载的作品
     */
    fun addTask(townletUuid: String, work: DrawWork) {
        // Works without a uuid are dropped, since the uuid keys the queue, the townlet map and the
        // subscriptions.
        if (work.uuid.isNullOrBlank()) return
        Log.e("DrawPathTaskManager", "append path task:${work.uuid}")
        if (runningCount < maxConcurrent) {
            Log.e("DrawPathTaskManager", "append path task:${work.uuid}")
            startLoading(townletUuid, work)
        } else {
            enqueue(townletUuid, work)
        }
    }

    fun cancelTask(work: DrawWork) {
        // Throws if the work has no uuid. A work that has not started yet is just taken off the
        // queue. A running load, once disposed, ends in no callback, so its slot is freed here.
        val running = subscriptions.remove(work.uuid!!)?.takeIf { !it.isDisposed }
        running?.dispose()
        pendingWorks.remove(work)
        if (running != null) runNext()
    }

    private fun enqueue(townletUuid: String, work: DrawWork) {
        work.uuid?.let {
            // Queuing an already queued work moves it to the back instead of listing it twice.
            pendingWorks.remove(work)
            pendingWorks.add(work)
            townletUuids[it] = townletUuid
        }
    }

    /**
     * success is false only in the recursive call after a skipped work, which never took a slot,
     * so the count drops once per ended load. Example: runningCount is 1, a load completes,
     * runNext() lowers it to 0 and starts the next queued work, which raises it back to 1.
     */
    private fun runNext(success: Boolean = true) {
        if (success && runningCount > 0) {
            runningCount--
        }

        if (pendingWorks.isEmpty()) return

        val work = pendingWorks.removeAt(0)
        // A queued work with no townlet uuid is dropped and the next one is tried without lowering
        // runningCount again.
        val townletUuid = townletUuids[work.uuid!!].takeIf { !it.isNullOrEmpty() } ?: return runNext(false)
        startLoading(townletUuid, work)
    }

    private fun startLoading(
        townletUuid: String,
        work: DrawWork,
        onComplete: (() -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null,
    ) {
        Log.e("DrawPathTaskManager", "loading:${work.uuid}")

        // Raised here and lowered only through runNext, when this load ends or is cancelled.
        runningCount++

        val disposable = Observable.create<Unit> {
            // The fetch runs on an io thread and reports only through the emitter; the three
            // callbacks below run on the Android main thread.
            fetchDrawPath(townletUuid, work, this@DrawPathTaskManager, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // onNext is emitted only after the cache was rebuilt, so the work is told of a
                // changed background only then.
                work.notifyDrawChangedBg()
            }, {
                it.printStackTrace()
                onError?.invoke(it)
                // Both end paths drop the disposable and free the slot, so the next queued work
                // can start.
                subscriptions.remove(work.uuid!!)
                runNext()
            }, {
                onComplete?.invoke()
                subscriptions.remove(work.uuid!!)
                runNext()
            })

        // Stored by work uuid so cancelTask can dispose it. It is removed when the load ends or is
        // cancelled.
        subscriptions[work.uuid!!] = disposable
    }


    /**
     * Reads the drawPath blob from the current user's document for this townlet and work. An empty
     * or absent blob ends with onComplete and no onNext, while a failed read, a missing picture or
     * a thrown exception ends with an error.
     */
    private fun fetchDrawPath(townletUuid: String, work: DrawWork, manager: DrawPathTaskManager, emitter: ObservableEmitter<Unit>) {
        FirestoreRepository.get().drawPathDocument(AuthManager.instance.getCurrentUserId()!!, townletUuid, work.uuid!!)
            .get()
            .addOnCompleteListener { try {
                if (it.isSuccessful) {
                    val drawPathBlob = it.result?.getBlob("drawPath")
                    val drawPathBs = drawPathBlob?.toBytes()
                    val localTrail = work.drawPath
                    if (drawPathBs != null && drawPathBs.isNotEmpty()) {
                        // The source picture comes from the bundled assets when the work names
                        // one, else from its cache file; with neither, the load fails.
                        val bitmap = if (work.assets != null) {
                            BitmapFactory.decodeStream(ContextHelper.getContext(manager).assets.open(AssetsUtil.materialsworksDes + work.assets))
                        } else if (work.cacheFile.exists()) {
                            BitmapFactory.decodeFile(work.cacheFile.absolutePath)
                        } else {
                            null
                        }
                        if (bitmap == null) {
                            emitter.onError(Exception("bitmap is null"))
                            return@addOnCompleteListener
                        }
                        // Both pixel arrays are taken before the bitmaps are recycled, and width
                        // is kept to index rows in them.
                        val grayBitmap = ImageProcessor.toGrayscale(bitmap)
                        val grayPixels = SourceDrawHelper.getBitmapPixels(grayBitmap)
                        val originPixels = SourceDrawHelper.getBitmapPixels(bitmap)
                        val width = bitmap.width
                        ContextHelper.recycle(bitmap)
                        ContextHelper.recycle(grayBitmap)
                        var unitsRebuild = true
                        val colors = arrayListOf<Int>()
                        val grays = arrayListOf<Int>()
                        // With a local trail, its right paths are counted first. The rebuild
                        // happens only when that count is below the stored path's cell count
                        // (8 bytes a cell).
                        if (localTrail != null && localTrail.isNotEmpty()) {
                            val colorPaths = DrawWork.getColorPathsFromTrailStr(localTrail)
                            val helper = SourceDrawHelper(colorPaths)
                            helper.rebuildUnits(
                                originPixels,
                                grayPixels,
                                width,
                                colors,
                                grays
                            )
                            // Example: a 1,600-byte stored path holds 200 cells; 150 right local
                            // paths give 150 < 200 and a rebuild, while 200 right paths keep the
                            // local state and emit nothing.
                            unitsRebuild =
                                helper.getRightPaths().size < drawPathBs.size / 8
                        }
                        if (unitsRebuild) {
                            val colorPaths = DrawWork.getColorPathsFromTrailStr(drawPathBs)
                            work.uploadDrawPath(drawPathBs)
                            val units = SourceDrawHelper(colorPaths).rebuildUnits(
                                originPixels,
                                grayPixels,
                                width,
                                colors,
                                grays
                            )
                            // The pool built from the rebuilt units sets drawCompleted and the
                            // work's counts; localDrawedCount becomes the stored path's cell
                            // count.
                            val pool = SourceDrawHelper.createColorPool(colors, grays)
                            SourceDrawHelper.refreshColorCounts(pool, units, true)
                            work.drawCompleted = SourceDrawHelper.isAllCompleted(pool)
                            SourceDrawHelper.updateWorkCounts(pool, work)
                            work.localDrawedCount = drawPathBs.size / 8
                            val dao = TownletCacheHolder.instance
                            // Saved only when the townlet cache holder has an instance.
                            dao?.insertOrUpdate(work)
                            val cache = manager.renderUnits(units)
                            // The rendered cells are written as PNG to drawCacheFile; the quality
                            // argument has no effect for PNG.
                            val stream = FileOutputStream(work.drawCacheFile)
                            cache.compress(Bitmap.CompressFormat.PNG, 0, stream)
                            stream.flush()
                            stream.close()
                            ContextHelper.recycle(cache)
                            emitter.onNext(Unit)
                        }
                    }
                } else {
                    emitter.onError(it.exception!!)
                }
                emitter.onComplete()
            } catch (e: Exception) {
                // A missing asset or an unwritable cache file ends the load in onError.
                emitter.tryOnError(e)
            } }
    }

    /**
     * Draws one pixel per unit, row i at y = i and column j at x = j, so the bitmap is cols wide
     * and rows high. units needs at least one row, because the width comes from its first row;
     * units without color stay transparent.
     */
    fun renderUnits(units: Array<Array<DrawingUnit>>): Bitmap {
        val rows = units.size
        val cols = units[0].size
        val cache = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply {
            style = Paint.Style.FILL
        }
        val canvas = Canvas(cache)

        for (i in 0 until rows) {
            for (j in 0 until cols) {
                val unit = units[i][j]
                if (unit.hasColor) {
                    val bounds = Rect(j, i, j + 1, i + 1)
                    // A unit painted with the right color shows its drawColor; an unpainted or
                    // wrongly painted one shows its grayColor.
                    paint.color = if (unit.isDrawed && unit.isRightColor) {
                        unit.drawColor
                    } else {
                        unit.grayColor
                    }
                    canvas.drawRect(bounds, paint)
                }
            }
        }

        return cache
    }
}
