/*
 * Shows one small composite image of a townlet's drawing works, with rounded corners and an
 * optional gray filter. setData first tries a cached PNG for the townlet. If there is none, each
 * work with a uuid is rendered off the main thread through BitmapCache, at most five at a time,
 * and the rest wait in a queue that is drained as renders complete. Results come back on the main
 * thread in cacheBitmap, which counts them against the expected number of distinct uuids. Once
 * every result has arrived or failed, the works are drawn into one bitmap, saved as the cache file
 * and shown, and reset clears the counter and queue.
 */
package com.evrarel.pixelworld.drawboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.ImageView
import app.bitmap.BitmapCache
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.bean.ComponentImage
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.utils.BitmapUtil
import imageutil.DbBitmapUtility
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream

class DrawingMinImgView : ImageView {

    /**
     * Counts renders that have started but not completed. loadWork compares it with maxConcurrent,
     * and processQueue lowers it when a render completes.
     */
    private var pendingCount = 0
    private var scale = 0f
    private var townlet: Townlet? = null
    private var works: List<DrawWork>? = null
    private var mIsGray = false
    private val pendingWorks = mutableListOf<DrawWork>()
    private val maxConcurrent = 5
    /**
     * Counts the distinct uuids still expected. cacheBitmap lowers it on each failed render and
     * compares it with renderedWorks.size to tell when every result is in.
     */
    private var worksCount: Int? = 0
    private var mWidth: Int? = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Holds successfully rendered works keyed by uuid. It is cleared on each setData call.
     */
    private val renderedWorks: MutableMap<String, ComponentImage> = HashMap()

    fun setData(works: List<DrawWork>, townlet: Townlet, width: Int, scale: Float, isGray: Boolean) {
        this.works = works
        mIsGray = isGray
        mWidth = width
        this.scale = scale
        this.townlet = townlet
        // One entry per distinct uuid that can load; a blank uuid is never loaded.
        worksCount = works.mapNotNull { it.uuid }.filter { it.isNotBlank() }.distinct().size
        this.works = BitmapUtil.getSortDatas(works.toMutableList())
        renderedWorks.clear()
        var cachedBitmap = loadCachedBitmap(townlet)

        // The cache file stores the colored composite, because gray is only applied when it is
        // shown, so gray has to be applied again here.
        if (cachedBitmap != null) {
            if (isGray) {
                setImageBitmap(DbBitmapUtility.toRoundCorner(BitmapUtil.getGrayBitmap(cachedBitmap), context.resources.getDimensionPixelOffset(R.dimen.imageview_radiu_min), 15))
            } else {
                setImageBitmap(DbBitmapUtility.toRoundCorner(cachedBitmap, context.resources.getDimensionPixelOffset(R.dimen.imageview_radiu_min), 15))
            }
        } else {
            // Iterates over the sorted list. loadWork drops works with a blank uuid.
            this.works?.let {
                for (i in it) {
                    loadWork(i)
                }
            }
        }
    }

    private fun init(context: Context?) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    fun loadCachedBitmap(townlet: Townlet): Bitmap? {
        // A missing file gives null, so the caller
        // renders the works instead.
        val file = townlet.drawCacheFile
        var f: File? = null
        if (file.exists()) {
            f = townlet.drawCacheFile
        }
        if (f != null && f.exists()) {
            return BitmapFactory.decodeFile(f.absolutePath)
        }
        return null
    }

    private fun loadWork(work: DrawWork) {
        if (work.uuid.isNullOrBlank()) {
            return
        }
        // Example: the sixth call finds pendingCount at 5, so that work is queued instead of
        // rendered.
        if (pendingCount < maxConcurrent) {
            renderWork(work)
        } else {
            addToQueue(work)
        }
    }

    private fun renderWork(work: DrawWork): Disposable {
        // Raised here on the main thread, where loadWork checks it
        pendingCount++
        return Observable.create<Boolean> {
            var bitmap = BitmapCache.getInstance().getWorkBitmap(work, false, if (work.isRepeat) scale else 0f)
            // Tells whether a bitmap came; a null bitmap or a render error gives false.
            it.onNext(bitmap != null)
            it.onComplete()
        }.subscribeOn(Schedulers.io()) // work thread
            .onErrorReturnItem(false)
            .observeOn(AndroidSchedulers.mainThread()) // used to update UI
            .subscribe({
                cacheBitmap(it, work)
            }, {

                processQueue()
            }, {
                // Completion frees a slot, and processQueue starts a queued work if there is one.
                processQueue()
            })
    }

    private fun cacheBitmap(rendered: Boolean, work: DrawWork) {
        val componentImage = ComponentImage(work)
        // Keyed by uuid, so a repeated uuid overwrites its entry and the count goes up once. A
        // work with no bitmap is no longer waited for, so the others still make the composite.
        if (rendered) renderedWorks[work.uuid!!] = componentImage else worksCount = worksCount!! - 1
        if (renderedWorks.isEmpty()) return

        if (worksCount == 0) {
            if (mIsGray) {
                setImageBitmap(DbBitmapUtility.toRoundCorner(BitmapUtil.getGrayBitmap(getTownletBitmap()), context.resources.getDimensionPixelOffset(R.dimen.imageview_radiu_min), 15))
            } else {
                setImageBitmap(DbBitmapUtility.toRoundCorner(getTownletBitmap(), context.resources.getDimensionPixelOffset(R.dimen.imageview_radiu_min), 15))
            }
            invalidate()
            // Zeroes pendingCount and drops any queued works once the composite is shown.
            reset()
            return
        }
        // Example with three distinct uuids, where A and B render and C fails: worksCount drops
        // from 3 to 2. In whatever order the three results arrive, the composite is built when
        // both entries are present.
        if (worksCount == renderedWorks.size) {
            if (mIsGray) {
                setImageBitmap(DbBitmapUtility.toRoundCorner(BitmapUtil.getGrayBitmap(getTownletBitmap()), context.resources.getDimensionPixelOffset(R.dimen.imageview_radiu_min), 15))
            } else {
                setImageBitmap(DbBitmapUtility.toRoundCorner(getTownletBitmap(), context.resources.getDimensionPixelOffset(R.dimen.imageview_radiu_min), 15))
            }
            invalidate()
            reset()
            return
        }
    }

    /**
     * Writes the composite as PNG to the townlet's cache file, so the next setData for this
     * townlet decodes the file instead of rendering. PNG is lossless, so the quality argument of 0
     * is ignored.
     */
    private fun getTownletBitmap(): Bitmap {
        val drawBmp = createTownletBitmap()
        val file = townlet!!.drawCacheFile
        val mFileOutputStream = FileOutputStream(file)
        drawBmp.compress(Bitmap.CompressFormat.PNG, 0, mFileOutputStream)
        mFileOutputStream.flush()
        mFileOutputStream.close()

        return drawBmp
    }

    private fun createTownletBitmap(): Bitmap {
        // The bitmap is sized from the view's current width and height. RGB_565 keeps no alpha, so
        // areas no work covers stay black.
        var mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        var mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.style = Paint.Style.FILL
        var canvas = Canvas(mBitmap)
        drawWorks(canvas)
        return mBitmap
    }

    private fun drawWorks(canvas: Canvas) {
        works?.let {
            // Walks the list from back to front, so works earlier in the sorted list are painted
            // last and end up on top.
            for (i in it.size - 1 downTo 0) {
                var work = it[i]
                var componentImage = renderedWorks[work.uuid]
                if (componentImage != null) {
                    // Fetches the bitmap again with the same arguments renderWork used. It records
                    // that bitmap's size on the work, then draws it at mapx and mapy with the
                    // scale applied.
                    var workBmp = BitmapCache.getInstance().getWorkBitmap(componentImage.work, false, if (componentImage.work.isRepeat) scale else 0f)!!
                    componentImage.work.width = workBmp.width
                    componentImage.work.height = workBmp.height
                    BitmapUtil.drawCancas(canvas, workBmp, scale, componentImage.work.mapx.toFloat(), componentImage.work.mapy.toFloat(), paint)
                }
            }
        }
    }

    private fun reset() {
        pendingCount = 0
        pendingWorks.clear()
    }

    private fun processQueue(change: Boolean = true) {
        if (change && pendingCount > 0) {
            pendingCount--
        }

        if (pendingWorks.isEmpty()) {
            return
        }

        // Takes the most recently queued work first.
        val work = pendingWorks.removeAt(pendingWorks.size - 1)

        renderWork(work)
    }

    private fun addToQueue(work: DrawWork) {
        if (work.uuid != null)
            pendingWorks.add(work)
    }

    override fun onDraw(canvas: Canvas) {
        try {
            // Any throwable from drawing is caught here, so it does not propagate out of onDraw.
            super.onDraw(canvas)
        } catch (e: Throwable) {

        }
    }
}
