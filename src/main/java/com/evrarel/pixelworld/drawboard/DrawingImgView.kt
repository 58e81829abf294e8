/*
 * Draws a street scene of work bitmaps with a person sprite that walks and then cheers, loads each
 * work's bitmap off the main thread, and turns taps into clicks on works. setupWorks stores the
 * works and the scale, sorts the works and schedules their loads. No more than maxConcurrentLoads
 * run at once, and the rest wait in pendingWorks. Each finished load lands in onImageLoaded, which
 * registers the work, works out the guide rectangles and reports them once the expected count is
 * reached. startDrawing runs a 33 ms tick loop that moves the person along x until progressMax,
 * then shows cheer frames and frame layers for reloadDelay ms before calling onFinish. A
 * single-pointer tap that stays within touchSlop is hit-tested 100 ms later in world coordinates.
 */
package com.evrarel.pixelworld.drawboard

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import app.video.AnimationPresets
import app.bitmap.BitmapCache
import app.bitmap.BitmapManagerProvider
import app.drawing.OnDrawClickListener
import app.drawing.OnGuideCallback
import app.drawing.OnRunCallback
import app.drawing.OnTouchCallback
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.bean.ComponentImage
import com.evrarel.pixelworld.bean.DrawItem
import com.evrarel.pixelworld.bean.DrawTownlet
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Gift
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.BitmapUtil
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.doAnalytics
import particle.AnimatedLayer
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Takes a non-null AttributeSet, so it is created through the two-argument constructor used when a
 * layout is inflated.
 */
class DrawingImgView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : View(context, attrs) {

    private var ribbonText = ""
    /**
     * When this is non-null and non-empty, handleTouch hit-tests the coloured unit grids of its
     * townlets. Otherwise it falls back to bounding boxes of the townlet's elementData.
     */
    private var drawItems: List<DrawItem>? = null
    /**
     * Set by selectWork. drawWorks copies the width of this work's bitmap into unCompletedWidth
     * when it draws it.
     */
    private var selectedWork: DrawWork? = null
    /**
     * Stays null until the selected work has been drawn once. getUnCompletedWorkWidth reports 0
     * until then.
     */
    private var unCompletedWidth: Int? = null
    /**
     * Divisor in startDrawing's Int division progressMax / workCount, so it must be non-zero
     * before drawing starts.
     */
    private var workCount = 0
    private var works: List<DrawWork>? = null
    private var townlet: Townlet? = null
    private var personBitmap: Bitmap? = null
    private var drawClickListener: OnDrawClickListener? = null
    /**
     * Horizontal offset in world units that drawWorks adds to the person's mapx. It is clamped to
     * progressMax.
     */
    private var progress = 0f // 进度
    /**
     * World units the person advances per tick, derived from unitWidth in startDrawing.
     */
    private var frameSpeed = 0f // 帧速
    /**
     * A value of 0 on either axis means no down event is recorded, so move and up handling is
     * skipped.
     */
    var touchX = 0f
    var touchY = 0f
    /**
     * While true, handleTouch ignores the tap. It is reset after every up or cancel.
     */
    private var moved = false
    private var progressMax = 0
    /**
     * Tick counter for startProgress. progress is frameTime * frameSpeed.
     */
    private var frameTime = 0f
    private var clickPending = false
    private val touchSlop = 10
    /**
     * Stays null until updateAlpha runs. A value of 0 turns off the fade overlay on non-clickable
     * works.
     */
    private var overlayAlpha: Int? = null
    /**
     * True only while drawWorks runs inside onDraw, so stopDrawing can leave its cleanup to
     * onDraw.
     */
    private var drawing = false
    private var runCallback: OnRunCallback? = null
    private var touchListener: OnTouchCallback? = null
    private var guideCallback: OnGuideCallback? = null
    private var guideImgRect: Rect? = null
    private var guideNpcRect: Rect? = null
    /**
     * Keyed by work uuid. An entry means the work's bitmap has loaded, and drawWorks draws only
     * works that have one. Its size is compared with totalWorkCount.
     */
    private val componentImages = HashMap<String?, ComponentImage>()
    /**
     * Holds the delayed tap from scheduleTouch. disposeLoad cancels it on a drag, a second pointer
     * or a new tap.
     */
    private var loadDisposable: Disposable? = null
    /**
     * Copy of the up event, handed to onEmptyClick when a tap hits nothing.
     */
    private var pendingEvent: MotionEvent? = null
    // 图片加载的最大线程数
    private val maxConcurrentLoads = 5
    /**
     * Starts true, so onDraw paints nothing until setupWorks or showWork clears it.
     */
    private var drawStopped = true
    /**
     * Holds the current 33 ms progress tick. Each tick replaces it.
     */
    private var tapDisposable: Disposable? = null
    /**
     * Townlet of the last NPC tap, which updateReward patches.
     */
    private var clickedTownlet: DrawTownlet? = null
    private var touchedUuid: String? = null
    private var guideImgUuid = ""
    private var guideNpcUuid = ""
    private val bitmapPaint: Paint
    private val fadePaint: Paint
    private val textPaint: TextPaint // 文字Paint
    /**
     * Works waiting for a free load slot. loadNextWork takes the last one added first.
     */
    private val pendingWorks = ArrayList<DrawWork>()
    /**
     * Number of works passed to setupWorks. onImageLoaded reports the guide rectangles when
     * componentImages reaches this size.
     */
    private var totalWorkCount: Int?= 0

    // region 后设属性
    private var currentFrame = 1
    /**
     * Chooses run frames (true) or cheer frames (false) while animating.
     */
    private var useRunFrames = true

    /**
     * Recomputed in startDrawing as progressMax / workCount / unitDivisor.
     */
    private var unitWidth = 80f
    private var unitDivisor = 4f
    /**
     * Number of AnimatedLayer instances created for the finish effect.
     */
    private var frameLayerCount = 75
    /**
     * Delay in ms between redraws while frame layers are shown.
     */
    private var redrawDelay = 20
    /**
     * How long in ms the cheer and frame-layer phase lasts before onFinish.
     */
    private var reloadDelay = 3000

    /**
     * Layers whose draw returned true, stored under their key.
     */
    private var frameCache: MutableMap<String, AnimatedLayer>? = mutableMapOf()
    private var frameLayers: ArrayList<AnimatedLayer>? = null
    private var frameAnimator: ValueAnimator? = null
    /**
     * Ratio of screen to world units. It is 0 until setupWorks, and toWorldPoint divides by it.
     */
    private var scale = 0f

    // endregion

    fun setClick(click: Boolean) {
        clickPending = click
    }

    fun setMove(ismove: Boolean) {
        moved = ismove
    }

    private var animating = false
    /**
     * True only during the finish phase. dispatchDraw draws the frame layers only while it is set.
     */
    private var ready = false
    /**
     * Loads in flight. Incremented in loadWorkImage and decremented in loadNextWork.
     */
    private var activeLoads = 0

    /**
     * The text paint uses an icon font from assets and the ribbon string, and both are passed to
     * each AnimatedLayer draw.
     */
    init {
        initContext(context)
        bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint = TextPaint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            typeface = Typeface.createFromAsset(context.assets, "iconfont.ttf")
        }
        ribbonText = context.getString(R.string.ribbon)
    }

    private fun initContext(context: Context) {}

    private fun reloadImages() {
        loadUserImages()
    }

    /**
     * Works without a uuid are dropped, since results are keyed by uuid.
     */
    private fun queueWork(work: DrawWork) {
        work.uuid?:return
        pendingWorks.add(work)
    }


    /**
     * Runs on the main thread for each bitmap that loadWorkImage emits. It records the work and,
     * for the two guide uuids, builds screen-space rectangles from the world position times scale.
     */
    private fun onImageLoaded(bitmap: Bitmap, work: DrawWork) {
        componentImages[work.uuid!!] = ComponentImage(work)
        if (work.uuid ==guideImgUuid) {
            // Rect takes left, top, right, bottom, so x runs from
            // (workWidth + mapx) * scale and y from mapy * scale. For example, workWidth 100, mapx
            // 20, mapy 50, scale 2 and a 40x30 bitmap give Rect(240, 100, 320, 160).
            val left = (work.workWidth.toFloat() + work.mapx) * scale
            val top = work.mapy * scale
            val right = left + bitmap.width * scale
            val bottom = top + bitmap.height * scale
            guideImgRect = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())

        } else if (work.uuid == guideNpcUuid) {
            // The NPC rectangle is widened to take in the gift. For example, with scale 1 and
            // workWidth 0, a work at (10,50) with a 40x30 bitmap and a gift at (30,40) with a
            // 20x10 bitmap gives isRight true and rh 10. The gift does not reach below the work's
            // bottom at 80, so the result is Rect(10,40,70,80).
            var isRight = true
            var isUp = true
            var rh = 0
            var rw = 0
            val gift = work.gift
            if (gift != null) {
                //计算左右
                isRight = gift.x > work.mapx
                //gift在整个画面上Y方向的坐标
                rh = if (gift.y < work.mapy) work.mapy - gift.y else 0
                //取gift大小
                val giftBitmap = loadGiftBitmap(work, gift)
                if (giftBitmap != null) {
                    rw = giftBitmap.width
                    if (gift.y + giftBitmap.height > work.mapy + bitmap.height) {
                        rh = gift.y + giftBitmap.height - (work.mapy + bitmap.height)
                        isUp = false
                    }
                }
            }
            var rectLeft = (work.workWidth.toFloat() + work.mapx) * scale
            val workTop = work.mapy * scale
            var rectRight = rectLeft + bitmap.width * scale
            var rectBottom = workTop + bitmap.height * scale
            if (isRight) rectRight += rw * scale else rectLeft -= rw * scale
            // rh is the part of the gift above or below the work: the top is raised or the bottom
            // lowered by it.
            val rectTop = if (isUp) workTop - rh * scale else workTop
            if (!isUp) rectBottom += rh * scale
            guideNpcRect = Rect(rectLeft.toInt(), rectTop.toInt(), rectRight.toInt(), rectBottom.toInt())
        }

        // When the map size equals totalWorkCount, the view redraws and the guide rectangles are
        // reported. Later reloads of uuids already present keep the size equal and report again.
        // With a count of 0, every load reports.
        if (totalWorkCount != null && totalWorkCount != 0 && totalWorkCount == componentImages.size)  {
            invalidate()
            drawClickListener?.onGuideRect(guideImgRect, guideNpcRect)
        }else if (totalWorkCount == 0) {
            invalidate()
            drawClickListener?.onGuideRect(guideImgRect, guideNpcRect)
        }
    }

    private fun disposeLoad() {
        val d = loadDisposable
        if (d != null && !d.isDisposed) {
            d.dispose()
        }
    }

    private fun disposeTap() {
        val d = tapDisposable
        if (d != null && !d.isDisposed) {
            d.dispose()
        }
    }

    /**
     * Drops every layer and the cache. dispatchDraw calls this whenever ready is false.
     */
    private fun clearFrames() {
        frameCache?.clear()
        frameLayers?.clear()
        frameLayers = null
    }

    /**
     * If the animator is already running, it is kept with its old frame range, so callers cancel
     * it first to switch from run to cheer frames. Values cycle every 600 ms with a linear
     * interpolator and are mirrored into currentFrame.
     */
    private fun startAnimation(animation: IntArray) {
        animating = true
        if (frameAnimator?.isStarted == true) return
        frameAnimator = ValueAnimator.ofInt(*animation).apply {
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                val frame = it.animatedValue as Int
                if (frame != currentFrame) currentFrame = frame
            }
            interpolator = LinearInterpolator()
            duration = 600
            start()
        }
    }

    /**
     * Called from a load's completion or error, which frees a slot. The count is floored at 0
     * because stopDrawing may have reset it while loads were still running. It then starts the
     * next queued work, newest first.
     */
    private fun loadNextWork(fromThread: Boolean = true) {
        if (fromThread && activeLoads > 0) activeLoads--
        if (pendingWorks.isEmpty()) return
        val next = pendingWorks.removeAt(pendingWorks.size - 1)
        loadWorkImage(next, false)
    }

    /**
     * Walks the works from the last index to the first. Before the first work whose level is below
     * the person's level, the person is drawn so that work and everything after it paint over the
     * person. If no such work exists, the person is drawn last.
     */
    private fun drawWorks(canvas: Canvas, scale: Float, change: Float) {
        if (works == null) return
        var personRendered = false
        for (i in works!!.indices.reversed()) {
            val work = works!![i]
            // Reloads the person asset synchronously on every frame it is drawn.
            if (townlet?.person?.let { work.level < it.level } == true && !personRendered) {
                loadUserImages()
                if (!(personBitmap == null || personBitmap!!.isRecycled)) {
                    // When animating, the frame is chosen by currentFrame - 1 from the run or
                    // cheer list. Otherwise the still image is used.
                    val userBitmap = if (animating) {
                        if (useRunFrames) {
                            loadRunFrame(currentFrame - 1)
                        } else loadCheerFrame(currentFrame - 1)
                    } else personBitmap
                    // change is progress, so the person moves right as the ticks advance.
                    BitmapUtil.drawCancas(canvas, userBitmap!!, scale, townlet!!.person!!.mapx + change, townlet!!.person!!.mapy.toFloat(), bitmapPaint)
                    personRendered = true
                }
            }
            // The bitmap is fetched from BitmapCache on every draw. Its size is stored on the
            // work, and the fallback hit test in handleTouch uses it.
            componentImages[work.uuid]?.let { componentImage ->
                val bitmap = BitmapCache.getInstance().getWorkBitmap(componentImage.work, !componentImage.work.hasDrawCache,0f)!!
                componentImage.work.width = bitmap.width
                componentImage.work.height = bitmap.height
                if (componentImage.work.isRepeat) {
                    BitmapUtil.drawCancas(
                        canvas, bitmap, componentImage.work.repeatPWidth, scale,
                        (componentImage.work.workWidth + componentImage.work.mapx).toFloat(), componentImage.work.mapy.toFloat(), bitmapPaint
                    )
                } else {
                    BitmapUtil.drawCancas(
                        canvas, bitmap, scale,
                        (componentImage.work.workWidth + componentImage.work.mapx).toFloat(), componentImage.work.mapy.toFloat(), bitmapPaint
                    )
                }
                // NPC gifts are positioned relative to workWidth and are drawn only when
                // hasShowNpcGift allows it.
                if (componentImage.work.isNPC && componentImage.work.hasShowNpcGift()) {
                    componentImage.work.gift?.let {g->
                        val giftBitmap = loadGiftBitmap(componentImage.work, g)
                        giftBitmap?.let {
                            BitmapUtil.drawCancas(canvas, it, scale, (componentImage.work.workWidth + g.x).toFloat(), g.y.toFloat(), bitmapPaint)
                        }
                    }
                }
                // Non-clickable works get a second bitmap, fetched with a false flag, painted over
                // them at the alpha from updateAlpha.
                if (!componentImage.work.clickable && overlayAlpha != 0) {
                    fadePaint.alpha = overlayAlpha ?: 0
                    if (fadePaint.alpha != 0) {
                        val fade = BitmapCache.getInstance().getWorkBitmap(componentImage.work,false,0f)!!
                        if (componentImage.work.isRepeat) {
                            BitmapUtil.drawCancas(
                                canvas, fade, componentImage.work.repeatPWidth, scale,
                                (componentImage.work.workWidth + componentImage.work.mapx).toFloat(), componentImage.work.mapy.toFloat(), fadePaint
                            )
                        } else {
                            BitmapUtil.drawCancas(
                                canvas, fade, scale,
                                (componentImage.work.workWidth + componentImage.work.mapx).toFloat(), componentImage.work.mapy.toFloat(), fadePaint
                            )
                        }
                    }
                }
                if (selectedWork != null && selectedWork!!.uuid!! == componentImage.work.uuid) unCompletedWidth = bitmap.width
            }
        }
        // Fallback when no work had a lower level than the person, so the person ends up on top.
        val currentPerson = townlet?.person
        if (!personRendered && currentPerson != null) {
            loadUserImages()
            if (!(personBitmap == null || personBitmap!!.isRecycled)) {
                val userBitmap = if (animating) {
                    if (useRunFrames) {
                        loadRunFrame(currentFrame - 1)
                    } else loadCheerFrame(currentFrame - 1)
                } else personBitmap
                BitmapUtil.drawCancas(canvas, userBitmap!!, scale, currentPerson.mapx + change, currentPerson.mapy.toFloat(), bitmapPaint)
            }
        }
    }

    private fun cancelAnimation() {
        if (frameAnimator?.isStarted == true) frameAnimator?.cancel()
    }

    /**
     * Runs 100 ms after a tap and returns true when a work was clicked. Items are laid out side by
     * side, so skipWidth adds up each item's width to shift townlet origins along x.
     */
    private fun handleTouch(x: Float, y: Float): Boolean {
        if (moved) return false
        val point = toWorldPoint(x, y) ?: return false
        SoundPoolPlayerUtil.playOld(context, R.raw.sound_color)
        if (drawItems != null && (drawItems?.size ?: 0) > 0) {
            var skipWidth = 0
            clickedTownlet = null
            drawItems?.forEach { item ->
                var itemWidth = item.work.width
                item.drawTownlets?.forEach townletLoop@{ townlet ->
                    try {
                        val left = skipWidth + townlet.drawWork.mapx
                        val top = townlet.drawWork.mapy
                        val unitRows = townlet.mUnits!!.size
                        val unitColumns = townlet.mUnits!![0].size
                        val startX = left + townlet.mUnits!![0][0].x
                        val startY = top + townlet.mUnits!![0][0].y
                        val endX = left + townlet.mUnits!![unitRows - 1][unitColumns - 1].x
                        val endY = top + townlet.mUnits!![unitRows - 1][unitColumns - 1].y
                        // The hit needs the point inside the first and last units, then uses the
                        // offsets from the work origin as row and column. An index outside the
                        // grid throws and is caught below, and the scan moves on to the next
                        // townlet.
                        if (point.x in startX..endX &&
                            point.y in startY..endY &&
                            townlet.mUnits!![point.y - top][point.x - left].hasColor &&
                            townlet.drawWork.clickable) {
                            // A townlet linked to an npcDrawWork opens the NPC flow only while its
                            // reward is not collected. Otherwise the scan skips to the next
                            // townlet.
                            if (townlet.drawWork.npcDrawWork != null) {
                                if (townlet.drawWork.isNPC && townlet.drawWork.hasCompletedReward == false) {
                                    if (townlet.drawWork.drawCompleted) {
                                        doAnalytics.logEvent("街道页_领奖", getAnalyticsBundle("物品" to "2"))
                                    } else {
                                        doAnalytics.logEvent("NPC_对话框", null).
                                        logEventFacebook("npc_dialog", null)
                                    }
                                    touchedUuid = townlet.drawWork.npcDrawWork!!.uuid
                                    clickedTownlet = townlet
                                    drawClickListener?.onNpcClick(townlet.drawWork.npcDrawWork!!, true)
                                    return true
                                }
                                return@townletLoop
                            } else if (townlet.drawWork.isNPC &&
                                townlet.drawWork.drawCompleted && townlet.drawWork.hasCompletedReward == false) {
                                doAnalytics.logEvent("街道页_领奖", getAnalyticsBundle("物品" to "0"))
                            }
                            touchedUuid = townlet.uuid
                            drawClickListener?.click(townlet.drawWork)
                            return true
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                skipWidth += itemWidth
            }

        } else {
            // Bounds come from the width and height that drawWorks stored, so works not yet drawn
            // have zero size.
            townlet?.elementData?.let { townlet ->
                var skipWidth = 0
                townlet.forEach { item ->
                    item.getSortDatas().forEach { component ->
                        componentImages[component.uuid]?.work?.let { work ->
                            val left = skipWidth + work.mapx
                            val top = work.mapy
                            val right = left + work.width
                            val bottom = top + work.height
                            if (point.x in left..right &&
                                point.y in top..bottom &&
                                work.clickable) {
                                touchedUuid = work.uuid
                                drawClickListener?.click(work)
                                return true
                            }
                        }
                    }
                    skipWidth += item.width
                }
            }
        }
        // On a miss, listeners get a null click and then the saved up event.
        drawClickListener?.click(null)
        touchListener?.onEmptyClick(pendingEvent)
        return false
    }

    /**
     * Each call schedules another invalidate after redrawDelay. This loop runs while layers exist
     * and ends once dispatchDraw sees ready false and clears them.
     */
    private fun drawFrameLayers(canvas: Canvas) {
        frameLayers?.let { layers ->
            layers.forEach {
                val ok = it.draw(canvas, BitmapUtil.getWidthPixels(), width, textPaint, ribbonText, false)
                if (ok) frameCache?.put(it.key(), it)
            }
            postDelayed({ invalidate() }, redrawDelay.toLong())
        }
    }

    /**
     * Truncates toward zero. For example, with scale 2 a tap at (250,101) maps to world point
     * (125,50).
     */
    private fun toWorldPoint(x: Float, y: Float): Point {
        return Point((x / scale).toInt(), (y / scale).toInt())
    }

    private fun createFrameLayers(screenW: Int, screenH: Int, offset: Float) {
        frameLayers = ArrayList()
        for (i in 0..<frameLayerCount) {
            frameLayers!!.add(AnimatedLayer(context, screenW, screenH, i, offset))
        }
    }

    private fun rebuildFrames(offset: Float) {
        clearFrames()
        createFrameLayers(BitmapUtil.getWidthPixels(), BitmapUtil.getHeightPixels(), offset)
    }

    /**
     * Ticks every 33 ms on the main thread. progress uses frameTime before it is incremented, so
     * the first tick gives 0. With progressMax 1200, workCount 3 and unitDivisor 4, unitWidth is
     * 100 and frameSpeed about 3.33, so the end is reached after about 361 ticks, close to 12 s.
     */
    private fun startProgress() {
        disposeTap()
        if (progress < progressMax) {
            tapDisposable = Observable.create<Unit> { it.onComplete() }
                .delaySubscription(33L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {}, {
                    progress = frameTime * frameSpeed
                    if (progress > progressMax) progress = progressMax.toFloat()
                    invalidate()
                    frameTime++
                    startProgress()
                    runCallback?.onProgress(progress) // 控制人物走路比例
                })
        } else {
            // Finish phase: switch to cheer frames, show the frame layers, then after reloadDelay
            // ms hide them, stop the animator and call onFinish.
            frameTime = 0f
            useRunFrames = false
            cancelAnimation()
            startAnimation(AnimationPresets.cheerFrames())
            ready = true
            rebuildFrames(scale)
            invalidate()
            Observable.create<Unit> { it.onComplete() }
                .delaySubscription(reloadDelay.toLong(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {}, {
                    ready = false
                    cancelAnimation()
                    runCallback?.onFinish() // 绘图完成回调
                })
        }
    }

    /**
     * Returns null for an index outside the cheer list.
     */
    private fun loadCheerFrame(index: Int): Bitmap? {
        val image = UserInfo.currUserInfo?.image
        val cheers = image?.cheers
        return if (cheers != null && index in cheers.indices) {
            BitmapManagerProvider.getFromView(this).loadAssetSync(cheers[index])
        } else null
    }

    /**
     * The finished gift asset is used once the work's drawing is complete, and the normal one
     * before that.
     */
    private fun loadGiftBitmap(work: DrawWork, gift: Gift?): Bitmap? {
        if (gift == null) return null
        return if (work.drawCompleted) {
            BitmapManagerProvider.getFromView(this).loadAssetSync(gift.assetsFinish)
        } else {
            BitmapManagerProvider.getFromView(this).loadAssetSync(gift.assetsNormal)
        }
    }

    /**
     * The run and cheer lists are sorted in place, so frame indices follow their natural ordering.
     */
    private fun loadUserImages() {
        UserInfo.currUserInfo?.image?.assets?.let {
            personBitmap = BitmapManagerProvider.getFromView(this).loadAssetSync(it)
        }
        UserInfo.currUserInfo?.image?.runs?.let {
            if (it.size > 1) it.sortBy { frame -> frame }
        }
        UserInfo.currUserInfo?.image?.cheers?.let {
            if (it.size > 1) it.sortBy { frame -> frame }
        }
    }

    private fun loadWorkImage(work: DrawWork, isRemove: Boolean): Disposable {
        // Both error and completion free one slot and start the next queued work. onNext does not,
        // so each load advances the queue exactly once.
        // Counted here on the main thread against maxConcurrentLoads in scheduleWorkLoad and
        // showWork. It is decremented in loadNextWork.
        activeLoads++
        return Observable.create<Bitmap> {
            // The removed key is built from the current user id or "default", the uuid, 0.0 and
            // !hasDrawCache, the same 0f and flag that are passed to getWorkBitmap right after.
            if ( isRemove ) {
                BitmapCache.getInstance().remove(
                    "${ AuthManager.instance.getCurrentUserId() ?: "default" }${ work.uuid }0.0${ !work.hasDrawCache}"
                )
            }
            // A null bitmap emits nothing, so onImageLoaded is skipped but the slot is still freed
            // on completion.
            BitmapCache.getInstance().getWorkBitmap(work, !work.hasDrawCache,0f)?.let { bitmap ->
                it.onNext(bitmap)
            }
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onImageLoaded(it, work) }, { loadNextWork() }, { loadNextWork() })
    }

    private fun loadRunFrame(index: Int): Bitmap? {
        val image = UserInfo.currUserInfo?.image
        val runs = image?.runs
        return if (runs != null && index in runs.indices) {
            BitmapManagerProvider.getFromView(this).loadAssetSync(runs[index])
        } else null
    }

    /**
     * Works with a blank uuid are ignored. Up to maxConcurrentLoads start at once, and the rest
     * wait in pendingWorks.
     */
    private fun scheduleWorkLoad(work: DrawWork) {
        val uuid = work.uuid
        if (uuid.isNullOrBlank()) return
        if (activeLoads < maxConcurrentLoads) {
            loadWorkImage(work, false)
            return
        }
        queueWork(work)
    }

    fun hasImage(work: DrawWork): Boolean? = componentImages[work.uuid] != null

    /**
     * Maps the ratio of right units to total units onto 0–255.
     */
    fun updateAlpha(totalUnit: Long, rightUnit: Long) {
        var alpha = 0
        if (totalUnit == 0L) {
            alpha = 0
        } else if (totalUnit == rightUnit) {
            alpha = 255
        } else {
            // For example, a total of 1000 and 500 right gives 1000/255 ≈ 3.92 and 500/3.92 ≈
            // 127.5, which truncates to 127.
            alpha = (rightUnit / (totalUnit / 255f)).toInt()
        }
        // Redraws only when the alpha actually changes.
        if (overlayAlpha == null || overlayAlpha != alpha) {
            overlayAlpha = alpha
            invalidate()
        }
    }

    /**
     * Matches by uuid against the current works and stores the argument, not the list element. Any
     * miss clears the selection.
     */
    fun selectWork(drawWork: DrawWork?): Boolean {
        var found = false
        if (drawWork != null && works != null) {
            for (i in works!!.indices.reversed()) {
                if (drawWork.uuid!! == works!![i].uuid!!) {
                    selectedWork = drawWork
                    found = true
                    break
                }
            }
        }
        if (!found) selectedWork = null
        return found
    }

    // region 公有方法
    fun startDrawing() {
        // Resets progress and cancels any pending tap and animator before the run starts.
        // startProgress begins the ticks, then a fresh animator plays the run frames.
        progress = 0f // 进度
        frameTime = 0f
        useRunFrames = false
        animating = false
        disposeLoad()
        cancelAnimation()
        runCallback?.onStart()
        // Int division happens first. For example, 1000 / 3 = 333, then 333 / 4f = 83.25.
        unitWidth = progressMax / workCount / unitDivisor
        frameSpeed = unitWidth / 30
        useRunFrames = true
        startProgress()
        startAnimation(AnimationPresets.runFrames())
    }

    /**
     * Frame layers are drawn only during the finish phase. Outside it they are cleared on every
     * draw.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!ready) {
            clearFrames(); return
        }
        drawFrameLayers(canvas)
    }

    fun getTapDisposable(): Disposable? = tapDisposable

    fun setTapDisposable(disposable: Disposable?) {
        tapDisposable = disposable
    }

    fun getUnCompletedWorkWidth(): Int = unCompletedWidth ?: 0

    fun setDrawingViewUnits(drawTag: List<DrawItem>) {
        drawItems = drawTag
    }

    fun setOnDrawClickListener(listener: OnDrawClickListener) {
        drawClickListener = listener
    }

    fun setOnRunCallBack(listener: OnRunCallback) {
        runCallback = listener
    }

    fun setOnTouchCallBack(listener: OnTouchCallback) {
        touchListener = listener
    }

    fun setOnGuideCallBack(listener: OnGuideCallback) {
        guideCallback = listener
    }

    /**
     * totalWorkCount is taken from the list as given. The stored list is then replaced by the
     * sorted copy that drawWorks walks. Existing componentImages entries are kept.
     */
    fun setupWorks(
        works: List<DrawWork>, townlet: Townlet, scale: Float,
        distance: Int, workCount: Int, guideImgUuid: String, guideNpcUuid: String
    ) {
        progress = 0f // 进度
        drawStopped = false
        progressMax = distance
        this.workCount = workCount
        this.works = works
        this.scale = scale
        this.townlet = townlet
        this.guideImgUuid = guideImgUuid
        this.guideNpcUuid = guideNpcUuid
        totalWorkCount = works.size
        this.works = BitmapUtil.getSortDatas(works.toMutableList())

        if (this.works != null) {
            reloadImages()
            // The first maxConcurrentLoads works load immediately, and the others queue.
            this.works?.forEach { scheduleWorkLoad(it) }
        }
    }

    /**
     * drawStopped is checked again after drawing, because stopDrawing called during drawWorks only
     * sets the flag. The cleanup then runs here.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (drawStopped) return  // 已停止则直接返回
        drawing = true
        drawWorks(canvas, scale, progress)
        drawing = false
        if (drawStopped) {
            stopDrawing()
        }
    }

    /**
     * Only single-pointer sequences can become taps. A move or up further than touchSlop pixels on
     * either axis from the down point marks a drag and cancels the pending tap.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val count = event.pointerCount
        when {
            count == 1 -> {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        touchX = event.x
                        touchY = event.y
                        clickPending = true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (touchX != 0f && touchY != 0f) {
                            if (abs(touchX - event.x) > touchSlop || abs(touchY - event.y) > touchSlop) {
                                moved = true
                                disposeLoad()
                            }
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (touchX != 0f && touchY != 0f) {
                            if (abs(touchX - event.x) > touchSlop || abs(touchY - event.y) > touchSlop) {
                                moved = true
                                disposeLoad()
                            } else if (clickPending) {
                                clickPending = false
                                // Copied with obtain because the framework reuses the original
                                // event after dispatch.
                                pendingEvent = MotionEvent.obtain(event)
                                scheduleTouch(event.x, event.y)
                            }
                        }
                        touchX = 0f
                        touchY = 0f
                        moved = false
                    }
                }
                return true
            }

            // A second pointer cancels the pending tap. Returning false leaves the event
            // unconsumed.
            count == 2 -> disposeLoad()
        }
        return false
    }

    /**
     * A newer tap replaces an older pending one. After 100 ms handleTouch runs on the main thread.
     */
    private fun scheduleTouch(x: Float, y: Float) {
        disposeLoad()
        Observable.create<Unit> { it.onComplete() }
            .delaySubscription(100L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {}, { handleTouch(x, y) })
            .also { loadDisposable = it }
    }

    /**
     * Like scheduleWorkLoad, but passes true so the cached bitmap entry is evicted before the work
     * reloads.
     */
    fun showWork(work: DrawWork) {
        drawStopped = false  // 重置停止标志
        val uuid = work.uuid
        if (uuid.isNullOrBlank()) return
        if (activeLoads < maxConcurrentLoads) {
            loadWorkImage(work, true)
            return
        }
        queueWork(work)
    }

    /**
     * While onDraw is drawing, it only sets the flag and onDraw completes the stop. Otherwise it
     * cancels the tap and ticks, stops the animator and empties the load queue.
     */
    fun stopDrawing() {
        drawStopped = true
        if (drawing) return
        disposeLoad()
        disposeTap()
        cancelAnimation()
        activeLoads = 0
        pendingWorks.clear()
    }

    // endregion
    fun updateReward(drawWork: DrawWork) {
        // 只更新 clickedTownlet，不刷新整个 Canvas
        clickedTownlet?.drawWork?.hasCompletedReward = drawWork.hasCompletedReward
    }

    companion object {}
}
