/*
 * Draws a layer of work bitmaps onto the canvas at a shared scale, loads each bitmap off the main
 * thread, and reports which clickable work lies under a touch. setDrawWorks sorts the list and
 * passes each work to scheduleLoad, which starts up to five loads at once and queues the rest.
 * Each finished load stores a ComponentImage, may trigger a redraw, and then starts the next
 * queued work. onDraw walks the sorted list and draws each work that already has an image, plus
 * the progress overlay set by setProgress. The paused flag gates drawing, and reset clears the
 * load queue, waiting until the current draw has finished.
 */
package com.evrarel.pixelworld.drawboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.bitmap.BitmapCache
import com.evrarel.pixelworld.bean.ComponentImage
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.utils.BitmapUtil
import app.drawing.OnDrawClickListener
import app.drawing.OnTouchCallback
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class DrawingBgImgView(context: Context, attrs: AttributeSet) : View(context, attrs), OnTouchCallback{
    /**
     * Number of loads in flight. scheduleLoad and addWork compare it with loadThreshold, and reset
     * sets it back to zero.
     */
    private var loadingCount = 0
    /**
     * Passed to every draw call, and scaledPoint divides touch coordinates by it to get map
     * coordinates.
     */
    private var scale = 0f
    /**
     * Expected number of images. setImageView redraws once images.size reaches it, or after every
     * load when it is 0.
     */
    private var count = 0

    private var repeatWidth = 0
    private var drawWorks: List<DrawWork>? = null
    /**
     * Alpha from 0 to 255 set by setProgress. It stays null until the first call, and no overlay
     * is drawn while it is null.
     */
    private var overlayAlpha: Int? = null
    private var selectedWork: DrawWork? = null
    private var uncompletedWorkWidth: Int? = null
    private var drawing: Boolean = false
    private var move: Boolean = false
    /**
     * Horizontal offset that onTouchMove subtracts from the touch x before hit testing.
     */
    var moveX: Int = 0
    /**
     * Starts as true, so nothing is drawn until setDrawWorks or addWork clears it.
     */
    private var paused = true


    private var lastEvent: MotionEvent? = null
    private var clickedUuid: String? = null
    private var onDrawClickListener: OnDrawClickListener? = null
    private var onTouchCallBack: OnTouchCallback? = null

    fun setOnDrawClickListener(callback: OnDrawClickListener) {
        onDrawClickListener = callback
    }

    fun setOnTouchCallBack(callback: OnTouchCallback) {
        onTouchCallBack = callback
    }

    private val pendingWorks = ArrayList<DrawWork>()
    // At most this many bitmaps load at once; the rest wait in pendingWorks
    private val loadThreshold = 5
    private fun enqueue(work: DrawWork) {
        if (work.uuid != null) pendingWorks.add(work)
    }
    /**
     * fromThread is true from load callbacks and frees one slot. The guard keeps the count from
     * going below zero when reset has already zeroed it while loads were running. Works are taken
     * from the end of the queue, so the last work enqueued loads first.
     */
    private fun loadNextPending(fromThread: Boolean) {
        if (fromThread) if (loadingCount > 0) loadingCount--
        if (pendingWorks.isEmpty()) return
        loadBitmap(pendingWorks.removeAt(pendingWorks.size - 1), false)
    }
    /**
     * Width of the selected work's bitmap as of the last draw, or 0 if no selected work has been
     * drawn yet.
     */
    val unCompletedWorkWidth: Int
        get() = uncompletedWorkWidth?: 0

    private val bitmapPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val alphaPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val images: HashMap<String, ComponentImage> = HashMap()

    /**
     * Walks drawWorks from the end, so the first work in sorted order is painted last and ends up
     * on top. Works without a loaded image are skipped. The width and height written back from the
     * bitmap become the bounds that hitTest uses.
     */
    private fun drawImages(canvas: Canvas) {
        val workImgs = drawWorks!!
        for (i in workImgs.indices.reversed()) {
            val work = workImgs[i]
            val image = images[work.uuid] ?: continue
            val bitmap = BitmapCache.getInstance().getWorkBitmap(image.work, !image.work.hasDrawCache, 0f)!!
            image.work.width = bitmap.width
            image.work.height = bitmap.height
            // Repeat works use the overload that also takes repeatPWidth, which scheduleLoad sets.
            if (image.work.isRepeat) {
                BitmapUtil.drawCancas(canvas, bitmap, image.work.repeatPWidth, scale, image.work.mapx.toFloat(), image.work.mapy.toFloat(), bitmapPaint)
            } else {
                BitmapUtil.drawCancas(canvas, bitmap, scale, image.work.mapx.toFloat(), image.work.mapy.toFloat(), bitmapPaint)
            }

            // Overlay the finished bitmap with the current progress alpha
            if (!image.work.clickable) {
                // A null overlayAlpha passes this check but becomes alpha 0 below, so no overlay
                // is drawn until setProgress has run.
                if(overlayAlpha == null || overlayAlpha != 0) {
                    alphaPaint.alpha = overlayAlpha?:0
                    if(alphaPaint.alpha != 0) {
                        // Fetched with false as the second argument, unlike the base draw, which
                        // passes !hasDrawCache. It is then painted over the base with the progress
                        // alpha.
                        val bitmap = BitmapCache.getInstance().getWorkBitmap(image.work, false, 0f)!!
                        if (image.work.isRepeat) {
                            BitmapUtil.drawCancas(canvas, bitmap, image.work.repeatPWidth, scale, image.work.mapx.toFloat(), image.work.mapy.toFloat(), alphaPaint)
                        } else {
                            BitmapUtil.drawCancas(canvas, bitmap, scale, image.work.mapx.toFloat(), image.work.mapy.toFloat(), alphaPaint)
                        }
                    }
                }
            }
            selectedWork?.let {
                if (it.uuid!!.equals(image.work.uuid)) {
                    uncompletedWorkWidth = bitmap.width
                }
            }
        }
    }

    /**
     * Returns false at once while move is set. Otherwise it goes through the works in getSortDatas
     * order and reports the first clickable work whose stored bounds contain the touch in map
     * coordinates. For example, at scale 2 a touch at x 50 maps to x 25, which falls inside a work
     * with mapx 10 and width 20. A non-clickable work under the touch does not end the search. On
     * a miss, the listener receives null and the last event is forwarded to onTouchCallBack.
     */
    private fun hitTest(touchX: Float, touchY: Float): Boolean {
        if(move)
            return false
        val point = scaledPoint(touchX, touchY)
        val datas = BitmapUtil.getSortDatas(drawWorks!!.toMutableList())
        var result = false
        if(datas != null) {
            for (work in datas) {
                val image = images[work.uuid]?: continue
                val work = image.work
                val left = work.mapx
                val top = work.mapy
                val right = (left + work.width)
                val bottom = (top + work.height)
                if (left <= point.x && point.x <= right && top <= point.y && point.y <= bottom) {
                    if(work.clickable) {
                        clickedUuid = work.uuid
                        onDrawClickListener?.onDrawClick(work)
                        result = true
                        break
                    }
                }
            }
        }

        if(result)
            return true

        onDrawClickListener?.onDrawClick(null)

        onTouchCallBack?.onTouchMove(lastEvent)
        return false
    }


    private fun scaledPoint(x: Float, y: Float): Point {
        return Point((x / scale).toInt(), (y / scale).toInt())
    }


    /**
     * Maps rightUnit/totalUnit onto alpha 0..255. A total of 1000 with 500 right gives 500 / 3.92
     * ≈ 127. A total of 0 gives 0, and equal values give 255. The view redraws only when the value
     * changes.
     */
    fun setProgress(totalUnit: Long, rightUnit: Long){
        val percent = when {
            totalUnit == 0L -> 0
            totalUnit == rightUnit -> 255
            else -> (rightUnit / (totalUnit / 255f)).toInt()
        }
        if(overlayAlpha == null || overlayAlpha != percent){
            overlayAlpha = percent
            invalidate()
        }
    }


    /**
     * When some drawWorks entry has the same uuid, the argument object itself is stored, not the
     * list element. With no match the selection is cleared. Both uuids must be non-null.
     */
    fun selectWork(drawWork: DrawWork?): Boolean{
        var result = false
        if(drawWork != null) {
            for (i in (drawWorks?.indices?.reversed() ?: arrayListOf<Int>()))
                if (drawWork.uuid!!.equals(drawWorks!![i].uuid!!)) {
                    selectedWork = drawWork
                    result = true
                    break
                }
        }
        if(!result)
            selectedWork = null

        return result
    }

    /**
     * A null moveX is treated as 0. The event is kept so hitTest can forward it on a miss.
     */
    override fun onTouchMove(event: MotionEvent?, moveX: Int?): Boolean {
        if(event == null) return false
        this.moveX = moveX?:0
        lastEvent = event
        return hitTest(event.x - this.moveX, event.y)
    }


    /**
     * scale, count and repeatWidth are shared by the whole view, so the last call wins. repeatPWidth is
     * set even when the work is then skipped for a blank uuid.
     */
    private fun scheduleLoad(work: DrawWork, scale: Float, width: Int, count: Int) {
        this@DrawingBgImgView.scale = scale
        this@DrawingBgImgView.count = count
        this@DrawingBgImgView.repeatWidth = width
        work.repeatPWidth = width
        if (work.uuid.isNullOrBlank()) return
        if (loadingCount < loadThreshold) {
            loadBitmap(work, false)
        } else {
            enqueue(work)
        }
    }
    /**
     * With count 0, every load redraws. Otherwise only the load that makes images.size equal to
     * count redraws, so later loads from addWork redraw only if the sizes happen to match.
     */
    private fun setImageView(work: DrawWork) {
        images[work.uuid!!] = ComponentImage(work)
        when (count) {
            0 -> invalidate()
            images.size -> invalidate()
        }
    }
    /**
     * Clears paused, sorts a copy of the list with getSortDatas, and schedules every work with the
     * sorted size as the expected count.
     */
    fun setDrawWorks(workList: List<DrawWork>, width: Int, scale: Float){
        paused = false
        drawWorks = BitmapUtil.getSortDatas(workList.toMutableList())
        for (work in drawWorks?: listOf()){
            scheduleLoad(work, scale, width, drawWorks?.size?:0)
        }
    }

    /**
     * Unlike setDrawWorks, this leaves scale, count and repeatPWidth unchanged, and its load first
     * removes the work's cached bitmap.
     */
    fun addWork(work: DrawWork){
        paused = false
        if (work.uuid.isNullOrBlank()) return
        if (loadingCount < loadThreshold) {
            loadBitmap(work, true)
        } else {
            enqueue(work)
        }
    }


    /**
     * If reset ran during drawImages, it only set paused, so the clearing it skipped is done here
     * once the draw has finished.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if(paused) return
        drawing = true
        drawImages(canvas)
        drawing = false
        if(paused){
            reset()
        }
    }

    /**
     * Stops drawing and drops queued works. Loads already running still finish and store their
     * images.
     */
    fun reset(){
        paused = true
        if(drawing) return
        loadingCount = 0
        pendingWorks.clear()
    }

    /**
     * Removes only the stored image, so the work is no longer drawn or hit. It returns true when
     * an image was removed and does not request a redraw.
     */
    fun removeWork(work: DrawWork): Boolean?{
        val result = images.remove(work.uuid)
        if(result != null){
            return true
        }
        return false
    }

    fun setMove(move: Boolean) {
        this.move = move
    }

    /**
     * The returned subscription is ignored by every caller shown. The bitmap is fetched on an io
     * thread. Back on the main thread, a non-null bitmap stores the image, and completion or an
     * error frees the slot and starts the next queued work. A null bitmap emits nothing, so that
     * work never gets an image.
     */
    private fun loadBitmap(work: DrawWork, isRemove: Boolean): Disposable {
        // Raised here on the main thread, where scheduleLoad and addWork check it
        loadingCount++
        return Observable.create<Bitmap> { emitter ->
            if (isRemove) {
                // Drop the cached bitmap so it is rebuilt from the current work
                BitmapCache.getInstance().remove("${AuthManager.instance.getCurrentUserId()?:"default"}" + work.uuid + 0f + !work.hasDrawCache)
            }
            val bitmap = BitmapCache.getInstance().getWorkBitmap(work, !work.hasDrawCache, 0f)
            bitmap?.let { emitter.onNext(it) }
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { setImageView(work) },
                { loadNextPending(true) },
                { loadNextPending(true) }
            )
    }



}
