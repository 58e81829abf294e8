/*
 * Draws a scrolling wall of drawn works with the user's character, then plays a short celebration
 * of particle layers. setData stores the works and renders their bitmaps in the background, at
 * most five at a time; cacheRendered counts the finished ones. resume computes the speed and
 * starts a self-reposting tick that moves the scroll offsets, while a ValueAnimator cycles the
 * character's run frames. When the tick reaches totalDistance, the view switches to cheer frames
 * and builds 100 AnimatedLayer items that dispatchDraw paints. A 3000 ms timer then resets
 * everything and calls onVideoStop. All state is touched on the main thread; only the bitmap
 * rendering runs on the io scheduler.
 */
package com.evrarel.pixelworld.wall

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import app.bitmap.BitmapCache
import app.bitmap.BitmapManagerProvider
import app.drawing.VideoPlayCallback
import app.video.AnimationPresets
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.bean.ComponentImage
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Gift
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.utils.BitmapUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import particle.AnimatedLayer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

class ImageVideoWall @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): View(context, attrs, defStyleAttr) {
    /**
     * Cap on renders in flight: queueWork compares activeRenderCount with it, and extra works wait
     * in renderQueue.
     */
    private val maxConcurrentLoads = 5

    private var playCallback: VideoPlayCallback? = null
    private var townlet: Townlet? = null
    private var works: List<DrawWork>? = null

    /**
     * videoDistance caps videoScroll and distance caps scrollX; resume sets totalDistance to the
     * larger of the two, and the run ends when progress reaches it.
     */
    private var videoDistance = 0
    private var distance = 0
    private var totalDistance = 0
    private var workCount = 0
    private var townletWidth = 0
    private var townletHeight = 0
    /**
     * resume replaces moveSpeed with (videoDistance / workCount) / speedDivisor, so the starting
     * value of 80 is only used before then.
     */
    private var speedDivisor = 4f
    private var moveSpeed = speedDivisor * 20f
    private var scale = 1f
    /**
     * Number of works still awaited before drawing can start; cacheRendered lowers it for each
     * work that produced no bitmap.
     */
    private var totalCount: Int? = 0
    private val loadedImages = HashMap<String, ComponentImage>()
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var alphaPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Stays null until setData derives it from the townlet's units; a null or 0 value skips the
     * overlay in drawItems.
     */
    private var alpha: Int? = null

    /**
     * Set only while drawFrame or drawItems runs; stop skips its cleanup while it is set.
     */
    private var drawing = false
    private var animating = false
    private var running = true
    /**
     * Latest value from the ValueAnimator, read as a 1-based frame number: value 1 picks element 0
     * of runs or cheers.
     */
    private var frame = 1
    /**
     * True until setData and again after stop; while true, onDraw paints nothing and dispatchDraw
     * drops the layers.
     */
    private var finished = true

    /**
     * Counts tickAnimation calls since the start; the scroll values are all tick * frameStep.
     */
    private var tick = 0f
    private var frameStep = 0f
    private var scrollX = 0f
    private var progress = 0f
    private var videoScroll = 0f
    /**
     * Set by resume when the images are not all loaded yet, so cacheRendered can fire onStart once
     * they are.
     */
    private var startPending = false

    /**
     * The particle layers exist only during the celebration phase and are null the rest of the
     * time.
     */
    private var items: ArrayList<AnimatedLayer>? = null
    private val drawnItems = LinkedHashMap<String, AnimatedLayer>()
    private var loadSubscription: Disposable? = null
    /**
     * True only from the end of the run until the end-of-celebration timer completes; it gates
     * dispatchDraw.
     */
    private var ready = false
    private val itemCount: Int
    private val ribbon: String
    private val textPaint = TextPaint()

    private var animator: ValueAnimator? = null
    private val frameDelayMs = 16
    private val startDelayMs = 3000

    /**
     * Works waiting for a render slot; activeRenderCount counts renders started and not yet
     * released by drainQueue.
     */
    private val renderQueue = ArrayDeque<DrawWork>()
    private var activeRenderCount = 0

    /**
     * Ends the tickAnimation loop on its next call; only resume clears it.
     */
    private var stopped = false

    init {
        itemCount = 100
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.CENTER
        // textPaint and ribbon are handed unchanged to every AnimatedLayer.draw call in drawFrame.
        textPaint.typeface = Typeface.createFromAsset(context.assets, "iconfont.ttf")
        ribbon = context.getString(R.string.ribbon)
    }

    /**
     * Builds itemCount layers sized to the given dimensions, each told its index i.
     */
    private fun createItems(width: Int, height: Int, scale: Float) {
        items = ArrayList()
        for (i in 0 until itemCount) {
            items?.add(AnimatedLayer(context, width, height, i, scale))
        }
    }

    /**
     * Uses the view's current width and height, so the layers fit the view as it is laid out at
     * that moment.
     */
    private fun rebuildItems(scale: Float) {
        clearItems()
        createItems(width, height, scale)
    }

    /**
     * Returns null when there is no user image, no cheers list, or the index is out of range;
     * callers then keep the still image.
     */
    private fun loadCheer(currentFrame: Int): Bitmap? {
        val asset = UserInfo.currUserInfo?.image?.cheers?.getOrNull(currentFrame) ?: return null
        return BitmapManagerProvider.getFromView(this).loadAssetSync(asset)
    }

    private fun loadRun(currentFrame: Int): Bitmap? {
        val asset = UserInfo.currUserInfo?.image?.runs?.getOrNull(currentFrame) ?: return null
        return BitmapManagerProvider.getFromView(this).loadAssetSync(asset)
    }

    /**
     * Sorts both frame lists in place into plain string order, which sets the frame order that
     * loadRun and loadCheer index into; lists of 0 or 1 entries are left as they are.
     */
    private fun sortAssets() {
        val image = UserInfo.currUserInfo?.image
        image?.runs?.let {
            if (it.size <= 1) return@let
            it.sortWith(RunComparator())
        }

        image?.cheers?.let {
            if (it.size <= 1) return@let
            it.sortWith(CheerComparator())
        }
    }

    private class RunComparator: Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            // Each element is cast to String, so an element of another type throws
            // ClassCastException during the sort.
            return compareValues(o1 as String, o2 as String)
        }
    }

    private class CheerComparator: Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues(o1 as String, o2 as String)
        }
    }

    /**
     * Picks the finished asset once the work is drawCompleted, otherwise the normal one; a null
     * gift gives null.
     */
    private fun loadGift(work: DrawWork, gift: Gift?): Bitmap? {
        return gift?.let {
            if (work.drawCompleted) BitmapManagerProvider.getFromView(this).loadAssetSync(it.assetsFinish)
            else BitmapManagerProvider.getFromView(this).loadAssetSync(it.assetsNormal)
        }
    }

    /**
     * Works with a null or blank uuid are dropped before they take a slot, so they never reach
     * loadedImages.
     */
    private fun queueWork(work: DrawWork, totalCount: Int?) {
        this.totalCount = totalCount
        work.uuid?.let { uuid ->
            if (uuid.isBlank()) {
                return
            }
            if (activeRenderCount < maxConcurrentLoads) {
                startRender(work)
            } else {
                enqueueWork(work)
            }
        }
    }

    /**
     * Runs on the main thread for each bitmap, and once with null for a work that ended without
     * one.
     */
    private fun cacheRendered(bitmap: Bitmap?, work: DrawWork) {
        val component = ComponentImage(work)
        // loadedImages is keyed by uuid, so a repeated uuid replaces the earlier entry instead of
        // adding to the count. A work with no bitmap lowers totalCount instead.
        if (bitmap != null) loadedImages[work.uuid!!] = component else totalCount = totalCount?.minus(1)
        // Example: with 3 works where one yields null, totalCount drops to 2, and the second
        // stored bitmap triggers the redraw and any pending onStart.
        if (totalCount == 0 || totalCount == loadedImages.size) {
            invalidate()
            if (startPending) {
                playCallback?.onStart()
                startPending = false
            }
        }
    }

    private fun startRender(work: DrawWork): Disposable {
        // The counter is raised here, on the main thread, where queueWork checks it. It is only
        // released by drainQueue, which runs on both error and completion.
        activeRenderCount++
        return Observable.create<Bitmap> { emitter ->
            val bitmap = BitmapCache.getInstance().getWorkBitmap(work, !work.hasDrawCache, 0f)
            if (bitmap != null) {
                // A null bitmap only completes. The work then never enters loadedImages and is no
                // longer waited for.
                emitter.onNext(bitmap)
            }
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { bitmap -> cacheRendered(bitmap, work) },
                { if (!loadedImages.containsKey(work.uuid)) cacheRendered(null, work); drainQueue(true) },
                { if (!loadedImages.containsKey(work.uuid)) cacheRendered(null, work); drainQueue(true) }
            )
    }

    /**
     * Example: frameStep 6.67 with distance 5000 and videoDistance 8000: scrollX stops at 5000
     * near tick 750, videoScroll keeps going to 8000, and the run ends near tick 1200.
     */
    private fun tickAnimation() {
        if (stopped) {
            return
        }
        scrollX = tick * frameStep
        videoScroll = tick * frameStep
        progress = tick * frameStep
        if (scrollX > distance) {
            scrollX = distance.toFloat()
        }
        if (videoScroll > videoDistance) {
            videoScroll = videoDistance.toFloat()
        }
        invalidate()
        tick++
        if (progress < totalDistance) {
            // A 33 ms repost gives about 30 ticks a second, which matches the division by 30 in
            // resume.
            postDelayed(runnable, 33L)
        } else {
            // End of the run: the character switches from run frames to cheer frames and the
            // layers are built, so dispatchDraw starts painting them.
            tick = 0f
            running = false
            stopAnimator()
            startAnimator(AnimationPresets.cheerFrames())
            ready = true
            rebuildItems(scale)
            invalidate()
            // Any earlier timer is cancelled first, so only one timer can end the celebration.
            disposeLoad()
            // ends the celebration after the start delay
            loadSubscription = Observable.create<Unit> { emitter ->
                emitter.onComplete()
            }.delaySubscription(startDelayMs.toLong(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, {
                }, {
                    // On timer completion, ready is cleared and all scroll and animation state is
                    // reset. The layers are dropped before the callback runs.
                    ready = false
                    stopAnimator()
                    resetState()
                    stopAnimator()
                    clearItems()
                    invalidate()
                    playCallback?.onVideoStop()
                })
        }
    }

    /**
     * Posted by tickAnimation itself; resume removes pending posts before it starts a new loop.
     */
    var runnable: Runnable = Runnable {
        tickAnimation()
    }

    private fun enqueueWork(work: DrawWork) {
        if (work.uuid != null) {
            renderQueue.add(work)
        }
    }

    // Starts the next queued render, optionally releasing the slot of a finished one.
    private fun drainQueue(releaseSlot: Boolean) {
        if (releaseSlot && activeRenderCount > 0) {
            activeRenderCount--
        }
        // removeLast takes the most recently queued work, so queued works start in reverse order
        // of queueing.
        val next = if (renderQueue.isEmpty()) null else renderQueue.removeLast()
        if (next != null) {
            startRender(next)
        }
    }

    /**
     * Leaves ready, finished and stopped untouched; callers set those themselves.
     */
    private fun resetState() {
        scrollX = 0f
        progress = 0f
        videoScroll = 0f
        frame = 1
        tick = 0f
        running = false
        animating = false
    }

    /**
     * Also empties drawnItems; with items null, drawFrame posts no further redraw.
     */
    private fun clearItems() {
        drawnItems.clear()
        items?.clear()
        items = null
    }

    private fun onSetup() {
    }

    /**
     * Maps the ratio to 0..255. Example: totalUnit 1000 and rightUnit 500 give 500 / 3.92 = 127.
     */
    private fun updateAlpha(totalUnit: Long, rightUnit: Long) {
        val targetAlpha = when {
            totalUnit == 0L -> 0
            // Equal units map straight to 255, so float rounding cannot turn a full ratio into
            // 254.
            rightUnit == totalUnit -> 255
            else -> (rightUnit / (totalUnit / 255f)).toInt()
        }
        if (alpha == null || alpha != targetAlpha) {
            alpha = targetAlpha
        }
    }

    private fun updateAlphaFromTownlet() {
        val townlet = this.townlet ?: return
        updateAlpha(townlet.totalUnit, townlet.rightUnit)
    }

    /**
     * Cancels the pending end-of-celebration timer, if there is one.
     */
    private fun disposeLoad() {
        loadSubscription?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    /**
     * Replaces any running animator; the new one steps frame through the given values every 600 ms
     * and repeats until it is cancelled.
     */
    private fun startAnimator(animation: IntArray) {
        stopAnimator()
        animating = true
        if (animator == null || !animator!!.isStarted) {
            animator = ValueAnimator.ofInt(*animation).apply {
                repeatMode = ValueAnimator.RESTART
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Int
                    if (value != frame) {
                        frame = value
                    }
                }
                interpolator = LinearInterpolator()
                duration = 600L
                start()
            }
        }
    }

    /**
     * Cancelling leaves frame at its last value until the next animator or resetState sets it.
     */
    private fun stopAnimator() {
        animating = false
        if (animator != null) {
            if (animator!!.isStarted) {
                animator!!.cancel()
            }
        }
    }

    /**
     * Clearing finished lets onDraw paint again.
     */
    private fun prepareRun() {
        onSetup()
        finished = false
    }

    private fun prepareAssets() {
        sortAssets()
    }

    /**
     * Replaces all wall data and starts rendering the new works; resume must follow before
     * anything moves.
     */
    fun setData(
        works: List<DrawWork>,
        townlet: Townlet,
        scale: Float,
        distance: Int,
        videoDistance: Int,
        workCount: Int,
        townletWidth: Int,
        townletHeight: Int
    ) {
        // prepareRun clears finished and resetState rewinds the scroll, before the new values are
        // stored.
        this.prepareRun()
        this.resetState()
        this.works = works
        totalDistance = 0
        this.distance = distance
        this.videoDistance = videoDistance
        this.workCount = workCount
        this.townletWidth = townletWidth
        this.townletHeight = townletHeight
        this.scale = scale
        this.townlet = townlet
        this.updateAlphaFromTownlet()
        // The previous list's images are not this list's.
        loadedImages.clear()
        if (works != null) {
            prepareAssets()
            // Works without a uuid are never rendered (queueWork), so they are not waited for.
            val count = works.count { !it.uuid.isNullOrBlank() }
            works.forEach {
                // Each work passes that count, so readiness waits for every rendered work.
                queueWork(it, count)
            }
        }
    }

    /**
     * Also ends the tick loop, because tickAnimation checks stopped before it does anything.
     */
    fun stop() {
        stopped = true
        finished = true
        resetState()
        if (drawing) {
            return
        }
        stopAnimator()
        // Renders still in flight will complete later; drainQueue only lowers the counter while it
        // is above zero, so it cannot go negative.
        activeRenderCount = 0
        renderQueue.clear()
        clearItems()
        onSetup()
        disposeLoad()
    }

    /**
     * Runs after onDraw in each draw pass; the layers are painted only while ready and not
     * finished.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (finished || !ready) {
            clearItems()
            return
        }
        drawFrame(canvas)
        if (finished) {
            stop()
        }
    }

    /**
     * Starts the run, or defers it while bitmaps are still loading; the caller is then told
     * through onStart.
     */
    fun resume() {
        if (totalCount != 0 && totalCount != loadedImages.size) {
            startPending = true
            return
        }
        // Removes any pending tick, so two tick loops never run at once.
        removeCallbacks(runnable)
        ready = false
        resetState()
        stopAnimator()
        clearItems()
        // workCount must not be zero, because this integer division throws. Example: videoDistance
        // 8000 and workCount 10 give 800 / 4 = 200 for moveSpeed, so frameStep is 200 / 30, about
        // 6.67 per tick.
        moveSpeed = (videoDistance / workCount) / speedDivisor
        // Because ticks come about every 33 ms, moveSpeed is roughly the distance covered per
        // second.
        frameStep = moveSpeed / 30
        totalDistance = distance
        if (totalDistance <= videoDistance) {
            totalDistance = videoDistance
        }
        running = true
        stopped = false
        // The first tick runs at once and draws the position for tick 0.
        tickAnimation()
        startAnimator(AnimationPresets.runFrames())
    }

    fun setPlayCallback(callback: VideoPlayCallback) {
        playCallback = callback
    }

    /**
     * Repainted by each tick's invalidate; draws the works and the character at the current
     * scroll.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (finished) {
            return
        }
        drawItems(
            canvas = canvas,
            scale = scale,
            pixelWidth = width,
            change = scrollX.toInt(),
            videoChange = videoScroll.toInt(),
            currentFrame = frame,
            hasRun = running,
            hasAnimation = animating
        )
        if (finished) {
            stop()
        }
    }

    /**
     * While layers exist, each pass posts another invalidate 16 ms later, which keeps the
     * celebration repainting until clearItems sets items to null.
     */
    private fun drawFrame(canvas: Canvas) {
        drawing = true
        items?.let { list ->
            list.forEach {
                if (it.draw(canvas, width, width, textPaint, ribbon, false)) {
                    // Only layers whose draw returns true are recorded, under their key().
                    drawnItems[it.key()] = it
                }
            }
            postDelayed({ invalidate() }, frameDelayMs.toLong())
        }
        drawing = false
    }

    private fun drawItems(
        canvas: Canvas,
        scale: Float,
        pixelWidth: Int,
        change: Int,
        videoChange: Int,
        currentFrame: Int,
        hasRun: Boolean,
        hasAnimation: Boolean
    ) {
        drawing = true
        var hasRole = false
        // Works are drawn from last to first, so earlier entries in the list end up on top.
        for (index in works!!.indices.reversed()) {
            val work = works!![index]
            // the role is drawn in front of the first work below its level
            if (!hasRole) {
                // The character is painted just before the first work (in drawing order) whose
                // level is below the person's, so that work and every later one lie over it.
                townlet?.person?.let { person ->
                    if (work.level < person.level) {
                        UserInfo.currUserInfo?.image?.assets?.let { asset ->
                            var drawBitmap = BitmapManagerProvider.getFromView(this).loadAssetSync(asset)
                            if (drawBitmap != null && !drawBitmap.isRecycled) {
                                // scrollX and videoScroll rise together until the smaller cap, so
                                // this stays 0 and the character holds still. After that it goes
                                // negative (cheer frames) or positive (the character walks right).
                                val effectiveScroll = change - videoChange
                                if (hasAnimation) {
                                    // A missing frame keeps the still image.
                                    drawBitmap = if (hasRun && effectiveScroll >= 0) {
                                        loadRun(currentFrame - 1) ?: drawBitmap
                                    } else {
                                        loadCheer(currentFrame - 1) ?: drawBitmap
                                    }
                                }
                                BitmapUtil.drawCancas(
                                    canvas,
                                    drawBitmap!!,
                                    scale,
                                    (person.mapx + effectiveScroll).toFloat(),
                                    person.mapy.toFloat(),
                                    paint
                                )
                            }
                        }
                        // Set even when no bitmap was drawn, so the character is attempted at most
                        // once per pass.
                        hasRole = true
                    }
                }
            }
            val component = loadedImages[work.uuid]
            if (component != null) {
                val realX = (component.work.workWidth + component.work.mapx) * scale
                val realY = component.work.mapy * scale
                // Works with a repeatWidth scroll at speed percent. Example: videoChange 400,
                // scale 2, speed 50 give 400 instead of 800.
                val realScroll = if (work.repeatWidth != 0) videoChange * scale * (work.speed / 100f) else videoChange * scale
                val drawX = realX - realScroll
                // works with a known width that are not repeated are skipped when off screen
                if (component.work.width != 0 && !component.work.isRepeat) {
                    val width = if (component.work.isRepeat) component.work.repeatWidth else (if (component.work.isNPC) component.work.width + 14 else component.work.width)
                    // NPC works count 14 extra units here. A work is skipped when its right edge
                    // is left of 0 or its left edge is past the view's width.
                    if ((drawX + width * this.scale < 0f) || (drawX > pixelWidth)) continue
                }
                // !! throws if the cache has no bitmap for the work; works only reach this point
                // after a render stored them in loadedImages.
                val bitmap = BitmapCache.getInstance().getWorkBitmap(component.work, !component.work.hasDrawCache, 0f)!!
                // A work with width 0 is not culled on its first draw; its size is taken from the
                // bitmap, or from repeatWidth for repeats, so culling applies from the next pass.
                if (component.work.width == 0) {
                    if (component.work.isRepeat) {
                        component.work.width = component.work.repeatWidth
                    } else {
                        component.work.width = bitmap.width
                    }
                    component.work.height = bitmap.height
                }
                if (component.work.isRepeat) {
                    BitmapUtil.drawCancasImage(canvas, bitmap, component.work.repeatWidth, scale, drawX / scale, realY / scale, paint)
                } else {
                    BitmapUtil.drawCancas(canvas, bitmap, scale, drawX / scale, realY / scale, paint)
                }
                if (component.work.isNPC && component.work.hasShowNpcGift()) {
                    val gift = component.work.gift
                    if (gift != null) {
                        val giftBitmap = loadGift(component.work, gift)
                        if (giftBitmap != null) {
                            // The gift is placed from workWidth plus its own x, moving with the
                            // full videoChange whatever the work's speed.
                            val giftX = component.work.workWidth + gift.x - videoChange
                            BitmapUtil.drawCancas(canvas, giftBitmap, scale, giftX.toFloat(), gift.y.toFloat(), paint)
                        }
                    }
                }
                // For works that are not clickable, a second bitmap is drawn over the first at the
                // townlet-derived alpha, so the overlay grows more opaque as rightUnit nears
                // totalUnit.
                if (!component.work.clickable && (alpha == null || alpha != 0)) {
                    alphaPaint.alpha = alpha ?: 0
                    if (alphaPaint.alpha != 0) {
                        val alphaBitmap = BitmapCache.getInstance().getWorkBitmap(component.work, false, 0f)!!
                        if (component.work.isRepeat) {
                            BitmapUtil.drawCancasImageP(canvas, alphaBitmap, component.work.repeatWidth, scale, drawX / scale, realY / scale, alphaPaint)
                        } else {
                            BitmapUtil.drawCancas(canvas, alphaBitmap, scale, drawX / scale, realY / scale, alphaPaint)
                        }
                    }
                }
            }
        }
        // When no work is below the person's level, the character is drawn last, over every work.
        if (!hasRole) {
            townlet?.person?.let { person ->
                UserInfo.currUserInfo?.image?.assets?.let { asset ->
                    var drawBitmap = BitmapManagerProvider.getFromView(this).loadAssetSync(asset)
                    if (drawBitmap != null && !drawBitmap.isRecycled) {
                        val effectiveScroll = change - videoChange
                        if (hasAnimation) {
                            drawBitmap = if (hasRun && effectiveScroll >= 0) {
                                loadRun(currentFrame - 1) ?: drawBitmap
                            } else {
                                loadCheer(currentFrame - 1) ?: drawBitmap
                            }
                        }
                        BitmapUtil.drawCancas(
                            canvas,
                            drawBitmap!!,
                            scale,
                            (person.mapx + effectiveScroll).toFloat(),
                            person.mapy.toFloat(),
                            paint
                        )
                    }
                }
            }
        }
        drawing = false
    }
}
