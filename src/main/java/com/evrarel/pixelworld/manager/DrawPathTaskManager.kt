/*
 * Loads each work's stroke path blob from Firestore under a cap on concurrent loads, queuing the
 * works that do not fit. When the remote blob has more points than the local path, it rasterizes
 * the work's source image against the remote path and stores the progress on the work and in
 * Realm. It also writes a PNG progress image to the work's draw cache file. append either starts a
 * load or queues the work; completion, error or cancel of a running load calls loadNext(true),
 * which frees a slot and starts the head of the queue. The queue, the uuid maps and loadingCount
 * are plain unsynchronized collections shared by all these paths.
 */
package com.evrarel.pixelworld.manager

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.color.data.DrawingUnit
import com.evrarel.pixelworld.color.data.PaletteColorPath
import com.evrarel.pixelworld.drawboard.ColorPathRasterizer
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.firebase.FireStoreManager
import com.evrarel.pixelworld.utils.AssetsUtil
import com.cyroren.colour.utils.ImageProcessor
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import db.RealmDbManager
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import util.ContextHelper
import java.io.FileOutputStream

class DrawPathTaskManager {
    /**
     * FIFO queue of works waiting for a slot; enqueue drops an equal earlier entry before adding,
     * so a repeated append moves the work to the back instead of duplicating it.
     */
    private val pendingWorks = ArrayList<DrawWork>()
    /**
     * Work uuid to the map uuid used for its Firestore path; entries are only overwritten, never
     * removed here.
     */
    private val townletUuids = mutableMapOf<String, String>()
    /**
     * One disposable per running work uuid; loading the same uuid again overwrites the earlier
     * entry.
     */
    private val disposables = mutableMapOf<String, Disposable>()
    private var maxConcurrentLoads = 1
    /**
     * Raised in loadInternal and lowered only by loadNext(true), floored at zero.
     */
    private var loadingCount = 0

    /**
     * Drops the work whether it is running or queued; work.uuid must be non-null. A disposed load
     * ends in no callback, so its slot is freed here.
     */
    fun cancel(work: DrawWork) {
        val disposable = disposables.remove(work.uuid!!)
        pendingWorks.remove(work)
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
            loadNext(true)
        }
    }
    fun append(townletUuid: String, work: DrawWork) {
        if (work.uuid.isNullOrBlank()) {
            return
        }

        Log.e("DrawPathTaskManager", "append path task:${work.uuid}")

        // With the cap of 1, a first append loads at once and a second append during that load is
        // queued.
        if (loadingCount < maxConcurrentLoads) {
            Log.e("DrawPathTaskManager", "append path task:${work.uuid}")
            loadInternal(townletUuid, work)
        } else {
            enqueue(townletUuid, work)
        }
    }
    private fun enqueue(townletUuid: String, work: DrawWork) {
        val workUuid = work.uuid ?: return
        this.pendingWorks.remove(work)
        this.pendingWorks.add(work)
        townletUuids[workUuid] = townletUuid
    }
    /**
     * Example: count 1 with queue [A, B]; A completes, so count drops to 0 and B starts, raising
     * it back to 1.
     */
    private fun loadNext(fromCompletion: Boolean) {
        if (fromCompletion && loadingCount > 0) loadingCount--
        if (pendingWorks.isEmpty()) return

        val nextJob = pendingWorks.removeAt(0)
        // A work with no recorded map uuid gets an empty string and is skipped; the recursion
        // passes false so the count is not lowered twice.
        val nextTownletUuid = townletUuids[nextJob.uuid!!] ?: ""
        if (nextTownletUuid.isNotEmpty()) {
            loadInternal(nextTownletUuid, nextJob)
        } else {
            loadNext(false)
        }
    }

    private fun loadInternal(
        townletUuid: String,
        work: DrawWork,
        onComplete: (() -> Unit)? = null,
        onFail: ((Throwable) -> Unit)? = null,
    ) {
        Log.e("DrawPathTaskManager", "loading:${work.uuid}")
        // Counted before subscribing, so append sees the slot as taken at once.
        loadingCount++
        val disposable = Observable.create<Unit> {
            // Any exception thrown here on the io thread is routed by Observable.create to the
            // error callback.
            fetchDrawPathBlob(townletUuid, work, this, it)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Each onNext means a new progress image was written, so the work is told to
                    // refresh its background on the main thread.
                    work.notifyDrawChangedBg()
                },
                {
                    // Both the error and completion paths drop the disposable and pass the slot on
                    // to the next queued work.
                    it.printStackTrace()
                    onFail?.invoke(it)
                    disposables.remove(work.uuid!!)
                    loadNext(true)
                },
                {
                    onComplete?.invoke()
                    disposables.remove(work.uuid!!)
                    loadNext(true)
                }
            )
        disposables[work.uuid!!] = disposable
    }
    
    companion object {
        @SuppressLint("StaticFieldLeak")
        val instance = DrawPathTaskManager()
        

        /**
         * 从远程完成对应大作的获取笔触信息或者生成预览图，生成笔触信息，如果本地成功则在bg上绘制
         */
        private fun fetchDrawPathBlob(
            townletUuid: String,
            work: DrawWork,
            manager: DrawPathTaskManager,
            emitter: ObservableEmitter<Unit>
        ) {
            val fireStore = FireStoreManager.getInstance()
            // Requires a signed-in user; a null uid throws here and ends the load in onError.
            val uid = AuthManager.getInstance().getUid()!!
            val workUuid = work.uuid!!
            // townletUuid serves as the map uuid in the draw path reference.
            val docReference = fireStore.getDrawPathRef(uid, townletUuid, workUuid)
            // Without an executor the listener runs on the main thread, so the decoding and
            // rasterizing below run there.
            // A missing asset or an unwritable cache file ends the load in onError.
            docReference.get().addOnCompleteListener {
                try { onDrawPathFetched(work, manager, emitter, it) } catch (e: Exception) { emitter.tryOnError(e) }
            }
        }

        private fun onDrawPathFetched(work: DrawWork, manager: DrawPathTaskManager, emitter: ObservableEmitter<Unit>, task: Task<DocumentSnapshot>) {
            // A failed read ends the load with the task's own exception.
            if (!task.isSuccessful) {
                emitter.onError(task.exception!!)
                return
            }
            // A missing document or field gives null, treated as size 0, so nothing is drawn and
            // the load just completes.
            val drawPathBytes = task.result?.getBlob("drawPath")?.toBytes()
            var  localDrawPathBytes = work.drawPath //老的笔触
            if ((drawPathBytes?.size ?: 0) > 0) {
                // The source image comes from bundled assets when work.assets is set, otherwise
                // from the cached file, otherwise it is absent.
                val bitmap: Bitmap? = if (work.assets != null) {
                    val filePath = "${AssetsUtil.materialsworksDes}${work.assets}"
                    val inputStream = ContextHelper.getContext(manager).assets.open(filePath)
                    BitmapFactory.decodeStream(inputStream)
                } else if (work.cacheFile.exists()) {
                    BitmapFactory.decodeFile(work.cacheFile.absolutePath)
                } else {
                    null
                }
                if (bitmap == null) {
                    emitter.onError(Exception("bitmap is null"))
                    return
                }

                // 1. 生成边缘描边
                val strokeImage = ImageProcessor.process(bitmap)
                // 2. 提取特征
                val pictureFeatures = ColorPathRasterizer.getPixels(strokeImage)
                val colorFeatures   = ColorPathRasterizer.getPixels(bitmap)
                // Width is read before recycling, since the bitmap cannot be used afterwards.
                val width = bitmap.width
                ContextHelper.recycle(bitmap)
                strokeImage?.let { ContextHelper.recycle(it) }

                // 检测要不要更新笔触

                // 3. 生成笔触并且计算进度
                val paths = mutableListOf<PaletteColorPath>()
                // Both lists are filled by rasterize as outputs rather than passed in as inputs.
                val colors = mutableListOf<Int>()
                // When a local path exists, replace it only if its point count is below the remote
                // blob's (8 bytes a point).
                val shouldDraw = if (localDrawPathBytes != null && localDrawPathBytes.isNotEmpty()) {
                    val localRasterizer = ColorPathRasterizer(DrawWork.getColorPathsFromTrailStr(localDrawPathBytes))
                    localRasterizer.rasterize(colorFeatures, pictureFeatures, width, paths, colors)
                    // Example: an 800-byte remote blob holds 100 points, so a local path of 60
                    // points is replaced while one of 100 is kept.
                    localRasterizer.getPoints().size < (drawPathBytes?.size ?: 0) / 8 // 笔触比较少那么更新
                }else {
                    true // 空更新
                }

                if (shouldDraw) {
                    // 笔触更新为新的
                    // The local path's entries are dropped, so only the remote path is collected.
                    paths.clear()
                    colors.clear()
                    // Non-null is guaranteed because this branch runs only when the blob size is
                    // above zero.
                    val remotePaths = DrawWork.getColorPathsFromTrailStr(drawPathBytes!!)
                    // 上传到服务器
                    work.uploadDrawPath(drawPathBytes)

                    // 设置计算进度的信息
                    val rasterizer = ColorPathRasterizer(remotePaths)
                    // Returns the unit grid, one row per image row, and fills paths and colors for
                    // the remote path.
                    val needColoredUnit: Array<Array<DrawingUnit>> = rasterizer.rasterize(colorFeatures, pictureFeatures, width, paths, colors)
                    val units = ColorPathRasterizer.collectColors(paths, colors)
                    ColorPathRasterizer.countDrawn(units, needColoredUnit, true)
                    // The completion flag is taken from the units after countDrawn has marked
                    // them.
                    work.drawCompleted = ColorPathRasterizer.isAllDrawn(units)
                    ColorPathRasterizer.updateWork(units, work)

                    // Example: 800 bytes gives a count of 100.
                    work.localDrawedCount = drawPathBytes.size / 8

                    // 保存到本地数据库
                    RealmDbManager.getInstance()?.insertOrUpdate(work)

                    val progressBitmap = manager.renderBitmap(needColoredUnit)
                    val fOut = FileOutputStream(work.drawCacheFile)
                    // PNG is lossless, so the quality argument of 0 has no effect.
                    progressBitmap.compress(Bitmap.CompressFormat.PNG, 0, fOut)
                    fOut.flush()
                    fOut.close()
                    ContextHelper.recycle(progressBitmap)

                    // Emitted only when the remote path was applied.
                    emitter.onNext(Unit)
                }
            }
            // Reached both after an update and when none was needed, so every non-error path frees
            // the load slot.
            emitter.onComplete()
        }
    }

    /**
     * Draws one pixel per unit, with units[i][j] at x = j and y = i, so the grid needs at least
     * one row. Units without color stay transparent, because a new ARGB_8888 bitmap starts fully
     * transparent.
     */
    fun renderBitmap(units: Array<Array<DrawingUnit>>): Bitmap {
        val h = units.size             // 高
        val w = units[0].size          // 宽

        // 1x1格子大小的像素图
        val textureBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val p = Paint()
        p.style = Paint.Style.FILL
        val canvas = Canvas(textureBitmap)
        for (i in 0 until h) {
            for (j in 0 until w) {
                val pixel = units[i][j]
                if (pixel.hasColor) {
                    val rect = Rect(j, i, j + 1, i + 1)
                    // A unit shows its draw color only when it is both drawn and in the right
                    // color; otherwise it shows its gray color. Example: a unit at row 2, column 5
                    // fills the rect from (5, 2) to (6, 3).
                    p.color = if (pixel.isDrawed && pixel.isRightColor) pixel.drawColor else pixel.grayColor
                    canvas.drawRect(rect, p)
                }
            }
        }
        return textureBitmap
    }
}
