/*
 * Turns a townlet's drawn works into a short share video and hands the file path to a callback.
 * startRecording resets state and loads each work's bitmap on IO threads, at most five at a time
 * with the rest queued, and records finished works by uuid on the main thread. generateIfReady
 * waits until every work with a uuid has been stored or dropped, then encodes on an IO thread and
 * passes the result to mCompletion on the main thread: a path, null while the encoder is busy, or
 * an empty string on failure. Encoding draws three phases onto one reused bitmap: a scrolling run
 * with the character, a cheer with ribbon particles, and a fading end card. The counters and
 * caches are updated by main-thread callbacks, while draw reads componentImages from the encoding
 * thread.
 */
package app.video

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.text.TextPaint
import app.bitmap.BitmapCache
import app.bitmap.BitmapManagerProvider
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.bean.ComponentImage
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Gift
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.utils.BitmapUtil
import com.evrarel.pixelworld.utils.RI
import helper.ContextHelper
import cache.TownletCacheHolder
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import particle.AnimatedLayer

/**
 * 视频生成器：异步渲染小镇中的作品并逐帧录制分享视频，完成后通过回调返回视频路径。
 */
class VideoGenerator(
    private val mActivity: Activity,
    private val requestId: Int,
    private val mCompletion: (Int, String?) -> Unit
) {
    private var ready = true
    /**
     * True only while draw runs, so resetState leaves the queues and particles in place mid-frame.
     */
    private var rendering = false
    /**
     * Upper bound on concurrent renderWork calls; submitWork queues any work beyond it.
     */
    private val maxConcurrent = 5

    private val encoder: VideoEncoder by lazy { VideoEncoder() }

    /**
     * Works that waited for a free slot; startNextPending takes them from the end, so the last
     * queued starts first.
     */
    private val pendingWorks = ArrayList<DrawWork>()
    /**
     * Raised in renderWork and lowered in startNextPending, never below zero.
     */
    private var runningCount = 0
    /**
     * Keyed by work uuid. Its size is compared with totalWorks to decide whether generation may
     * start.
     */
    private val componentImages = HashMap<String?, ComponentImage>()
    private var widthScale = 1f
    /**
     * Number of works still expected to produce an image. storeBitmap lowers it for each failed
     * work, and the readiness checks treat null like any non-zero value.
     */
    private var totalWorks: Int? = 0
    private var workCount = 0
    private var runDistance = 0
    private var scrollDistance = 0
    private var frameLength = 0
    /**
     * Recomputed in renderVideoFile from the scroll distance, so this initial value is only a
     * default.
     */
    private var moveSpeed = 80f
    /**
     * Divides the per-work scroll distance to get units per second; 4 gives a quarter.
     */
    private var speedDivisor = 4f
    private var allowRunFrame = true
    private var moving = false
    private var generatePending = false
    private var celebrating = false
    private var outputPath: String? = null
    private var particles: ArrayList<AnimatedLayer>? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var townletWidth = 0
    private var portraitW = 0
    private var portraitH = 0
    private var particleCount = 100
    /**
     * Length of the cheer phase in milliseconds; at 30 fps this gives 100 frame steps.
     */
    private var celebrationDuration = 3000
    /**
     * Mask opacity from 0 to 255. In draw, both null and 0 skip the mask.
     */
    private var alpha: Int? = null
    private var townlet: Townlet? = null
    private var works: List<DrawWork>? = null
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Used only by the particle layers to draw ribbonText with the icon font loaded from assets.
     */
    private val textPaint = TextPaint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        typeface = Typeface.createFromAsset(mActivity.assets, "iconfont.ttf")
    }
    private var disposable: Disposable? = null
    private val ribbonText: String = mActivity.getString(R.string.ribbon)
    /**
     * Filled with layers whose draw call returns true, keyed by layer.key(); cleared on every
     * particle reset.
     */
    private var particleHits: MutableMap<String, AnimatedLayer> = LinkedHashMap()

    /* ===================== 开始录制 ===================== */

    /**
     * 启动一次录制流程，重置状态并为每个作品提交渲染任务
     */
    fun startRecording(
        works: List<DrawWork>, townlet: Townlet, widthScale: Float, runDistance: Int,
        scrollDistance: Int, workCount: Int, townletWidth: Int, portraitW: Int, portraitH: Int
    ) {
        // The rest of the method overwrites every input field before any work is submitted, so
        // rendering never sees values from an earlier run.
        markNotReady()
        this.widthScale = widthScale
        this.townlet = townlet
        this.works = works
        // Works without a uuid are never rendered (submitWork), so they are not waited for.
        totalWorks = works.count { !it.uuid.isNullOrBlank() }
        frameLength = 0
        this.workCount = workCount
        this.runDistance = runDistance
        this.scrollDistance = scrollDistance
        this.townletWidth = townletWidth
        this.portraitW = portraitW
        this.portraitH = portraitH
        // Mask alpha must be set before frames are drawn; it comes from the townlet's current
        // totalUnit and rightUnit.
        updateAlphaFromTownlet()
        val currentWorks = this.works ?: return
        // Sorted before rendering so the 1-based frame indices chosen in renderVideoFile map to
        // the same asset names on every run.
        sortAssets()
        // With seven works, the first five start rendering at once and the last two are queued; as
        // slots free up, the seventh starts before the sixth.
        for (work in currentWorks) {
            submitWork(work)
        }
    }


    /**
     * 所有作品渲染完成后生成视频，并通过回调返回视频路径；未完成时先标记，待渲染结束后再触发。
     */
    fun generateIfReady() {
        // Generation waits until every work has a cached image. Until then, generatePending records
        // the request, and storeBitmap calls back here once the count matches totalWorks.
        if (totalWorks == null || totalWorks != 0) {
            if (totalWorks != componentImages.size) {
                generatePending = true
                return
            }
        }
        // A run already encoding returns null rather than starting a second encoder on the same
        // file.
        if (encoder.isRecording()) {
            mCompletion.invoke(requestId, null)
            return
        }
        // Set at the end of renderVideoFile, and resetState does not clear it, so a repeat request
        // returns the existing file without encoding again.
        val path = outputPath
        if (path != null) {
            mCompletion.invoke(requestId, path)
            return
        }

        // Encoding runs on an IO thread and the result reaches mCompletion on the main thread. An
        // error emitted through the stream is only printed, and mCompletion is not called.
        disposable = Observable.create<String> { generateVideo(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { mCompletion.invoke(requestId, it) },
                { it.printStackTrace() }
            )
    }


    /* ===================== 渲染与调度 ===================== */

    /**
     * 使用 Observable 在后台线程渲染位图，渲染结果返回主线程缓存
     */
    private fun renderWork(work: DrawWork): Disposable {
        // The slot is taken here, on the main thread, where submitWork checks the count.
        runningCount++
        return Observable.create<Bitmap> { emitter ->
            val bitmap =
                BitmapCache.getInstance().getWorkBitmap(work, !work.hasDrawCache, 0f)
            // A null bitmap completes without being stored. The queue still advances, the work
            // gets no image and is no longer waited for.
            if (bitmap != null) {
                emitter.onNext(bitmap)
            }
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                storeBitmap(it, work)
            }, {
                // On error the work is counted as dropped unless an image was already stored, and
                // the slot is freed so a queued work can start.
                if (!componentImages.containsKey(work.uuid)) storeBitmap(null, work)
                startNextPending()
            }, {
                // After a successful onNext the uuid is already cached, so completion only frees
                // the slot; after an empty completion the work is dropped from totalWorks.
                if (!componentImages.containsKey(work.uuid)) storeBitmap(null, work)
                startNextPending()
            })
    }

    /**
     * 生成视频文件并触发媒体扫描，扫描完成后发出视频路径
     */
    private fun generateVideo(emitter: ObservableEmitter<String>) {
        // The path is emitted only from the media scan callback. On an exception the encoder is
        // stopped and an empty path, the failure, is emitted.
        try {
            // Any exception thrown while encoding, including an ArithmeticException when workCount
            // is 0, lands in the catch below.
            val videoPath = renderVideoFile()

            // The scan callback runs on a thread outside the stream, and observeOn moves the
            // emitted path back to the main thread.
            MediaScannerConnection.scanFile(mActivity, arrayOf(videoPath), null) { _, _ ->
                emitter.onNext(videoPath)
                emitter.onComplete()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            encoder.stopRecording()
            emitter.onNext("")
            emitter.onComplete()
        }
    }

    /**
     * 逐帧绘制画面：角色、作品、礼物以及按完成进度叠加的遮罩
     * @param canvas 绘制目标
     * @param scale 画布缩放
     * @param pixelWidth 当前视频像素宽度
     * @param offsetX 角色的移动距离
     * @param offsetY 作品的滚动距离
     * @param frameIndex 角色动作帧序号（从 1 开始）
     * @param allowRunFrame 是否使用奔跑帧
     * @param moving 是否绘制角色动作帧
     */
    private fun draw(
        canvas: Canvas, scale: Float, pixelWidth: Int, offsetX: Int, offsetY: Int,
        frameIndex: Int, allowRunFrame: Boolean, moving: Boolean
    ) {
        // Cleared again at the end of draw; resetState checks it before clearing shared state.
        rendering = true

        var handledPerson = false
        // Works are painted from the last to the first. The character is inserted before the first
        // work, in this order, whose level is below the person's level, so that work and every
        // later-painted work overlap the character.
        var index = works!!.size - 1
        while (index > -1) {
            val work = works!![index]
            val person = townlet?.person
            // handledPerson makes sure the character is drawn at most once per frame.
            if (person != null && work.level < person.level && !handledPerson) {
                val assets = UserInfo.currUserInfo?.image?.assets
                if (assets != null) {
                    val img = BitmapManagerProvider.getFromContext(mActivity).loadAssetSync(assets)
                    if (img != null && !img.isRecycled) {
                        // Character x is offsetX - offsetY + mapx, in unscaled units. Example:
                        // offsetX 1000 and offsetY 1500 give -500 before mapx, which also selects
                        // cheer frames.
                        var scaledX = offsetX - offsetY
                        val localImg: Bitmap? = if (moving) {
                            // Run frames are used only while scrolling and while offsetX is not
                            // behind offsetY; otherwise cheer frames are used. frameIndex is
                            // 1-based, hence the minus one. A missing frame draws the still image.
                            if (allowRunFrame && scaledX >= 0) {
                                loadRunBitmap(frameIndex - 1)
                            } else {
                                loadCheerBitmap(frameIndex - 1)
                            }
                        } else {
                            img
                        }
                        scaledX += person.mapx
                        BitmapUtil.drawCancas(
                            canvas, localImg ?: img, scale,
                            scaledX.toFloat(),
                            person.mapy.toFloat(),
                            paint
                        )
                    }
                }
                handledPerson = true
            }

            if (componentImages[work.uuid] != null) {
                // ComponentImage keeps only the work. The bitmap is fetched from BitmapCache again
                // on every frame, and the `!!` assumes the cache still returns it.
                val item = componentImages[work.uuid]!!

                val cacheManager = BitmapCache.getInstance()
                val bitmap = cacheManager.getWorkBitmap(item.work, !item.work.hasDrawCache, 0f)!!
                // Width and height are written back onto the work on every frame: the repeat width
                // for tiled works and the bitmap size otherwise.
                if (item.work.isRepeat) item.work.width =
                    item.work.repeatWidth else item.work.width = bitmap.width
                item.work.height = bitmap.height

                val width = if (item.work.isRepeat) item.work.repeatWidth else bitmap.width
                val scaledWidth = width * scale
                // Position in video pixels: (workWidth + mapx) times scale, with mapy scaled the
                // same way.
                val itemX = (item.work.workWidth + item.work.mapx) * scale
                val itemY = item.work.mapy * scale
                // Works with a non-zero repeatWidth scroll at speed percent of the normal rate.
                // Example: offsetY 100, scale 2 and speed 50 shift the work by 100 pixels instead
                // of 200.
                val itemScrollX: Float = itemX - (if (work.repeatWidth != 0) offsetY * scale * (work.speed / 100f) else offsetY * scale)
                // Skips works lying wholly left of 0 or starting right of pixelWidth. Example:
                // with pixelWidth 720, an itemScrollX of 800 is skipped.
                if (itemScrollX + scaledWidth < 0 || itemScrollX > pixelWidth) {
                    index--
                    continue
                }

                if (item.work.isRepeat) {
                    // drawCancas takes unscaled coordinates and the scale separately, so the
                    // scaled x and y are divided back here.
                    BitmapUtil.drawCancas(
                        canvas,
                        bitmap,
                        item.work.repeatWidth,
                        scale,
                        itemScrollX / scale,
                        itemY / scale,
                        paint
                    )

                } else {
                    BitmapUtil.drawCancas(
                        canvas,
                        bitmap,
                        scale,
                        itemScrollX / scale,
                        itemY / scale,
                        paint
                    )
                }

                // Only unfinished NPC works carry a prize. Its x is workWidth + prize.x - offsetY
                // in unscaled units, so it scrolls at the normal rate even for parallax works.
                if (item.work.isNPC && item.work.hasCompletedReward == false) {
                    val prize = item.work.gift
                    if (prize != null) {
                        val img = loadPrizeBitmap(item.work, prize)
                        if (img != null) {
                            val itemXChild = item.work.workWidth + prize.x - offsetY
                            BitmapUtil.drawCancas(
                                canvas, img, scale,
                                itemXChild.toFloat(),
                                prize.y.toFloat(), paint
                            )
                        }
                    }
                }

                // 不可点击的作品按小镇完成进度叠加遮罩
                if (!item.work.clickable) {
                    if (alpha == null || alpha != 0) {
                        // Alpha comes from updateAlpha; for example, half the units correct gives
                        // about 127, a half-visible overlay.
                        maskPaint.alpha = if (alpha != null) alpha!! else 0
                        if (maskPaint.alpha != 0) {
                            // Fetched with the second argument false, unlike the main image, and
                            // drawn over it with maskPaint's alpha.
                            val maskBitmap =
                                BitmapCache.getInstance().getWorkBitmap(item.work, false, 0f)!!
                            if (item.work.isRepeat) {
                                BitmapUtil.drawCancas(
                                    canvas, maskBitmap, item.work.repeatWidth, scale,
                                    itemScrollX / scale,
                                    itemY / scale, maskPaint
                                )
                            } else {

                                BitmapUtil.drawCancas(
                                    canvas,
                                    maskBitmap,
                                    scale,
                                    itemScrollX / scale,
                                    itemY / scale,
                                    maskPaint
                                )
                            }
                        }
                    }
                }
            }
            index--
        }

        // If no work was below the person's level, the character is painted last, above every
        // work, using the same frame choice as in the loop.
        if (!handledPerson) {
            val person = townlet?.person
            if (person != null) {
                val assets = UserInfo.currUserInfo?.image?.assets
                if (assets != null) {
                    val img = BitmapManagerProvider.getFromContext(mActivity).loadAssetSync(assets)
                    if (img != null && !img.isRecycled) {
                        var scaledX = offsetX - offsetY
                        val resolvedImg: Bitmap? = if (moving) {
                            if (allowRunFrame && scaledX >= 0) {
                                loadRunBitmap(frameIndex - 1)
                            } else {
                                loadCheerBitmap(frameIndex - 1)
                            }
                        } else {
                            img
                        }
                        scaledX += person.mapx
                        BitmapUtil.drawCancas(
                            canvas, resolvedImg ?: img, scale,
                            scaledX.toFloat(),
                            person.mapy.toFloat(),
                            paint
                        )
                    }
                }
            }
        }
        rendering = false
    }

    /**
     * 逐帧绘制画面并编码为视频文件，返回视频路径
     */
    private fun renderVideoFile(): String {
        // Both temporary files are removed before the encoder opens the first one.
        val tempVideoFile = townlet!!.tempVideoFile
        if (tempVideoFile.exists()) {
            tempVideoFile.delete()
        }
        val tempMergeVideoFile = townlet!!.tempMergeVideoFile
        if (tempMergeVideoFile.exists()) {
            tempMergeVideoFile.delete()
        }
        // The video is twice the portrait size, which matches the scale of 2 that every draw call
        // uses.
        videoHeight = (portraitH * 2F).toInt()
        videoWidth = (portraitW * 2F).toInt()
        encoder.startRecordingSized(
            tempVideoFile.absolutePath,
            videoWidth, videoHeight
        )
        // Scroll speed per second is a quarter of the scroll distance per work. Example:
        // scrollDistance 2400 and workCount 2 give 300 units per second, which is 10 per frame at
        // 30 fps.
        moveSpeed = scrollDistance / workCount / speedDivisor
        val fps = 30f
        val frameSpeed = moveSpeed / fps
        // Scrolling lasts until the larger of the two distances is covered. With 2400 and 10 per
        // frame that is 241 frames, because the loop test sees the distance from the previous
        // frame.
        frameLength = if (runDistance > scrollDistance) runDistance else scrollDistance
        val bitmap =
            Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888)
        allowRunFrame = true
        moving = true
        var distance = 0f
        var time = 0
        var runFrame = 1
        var x = 0
        var offsetY = 0f
        var offsetX = 0f
        // 第一段：画面滚动，角色奔跑
        while (distance < frameLength) {
            // The animation pose changes every fourth video frame, which is about 133 ms at 30
            // fps. time holds the next index, so the frame cycle wraps with the modulo.
            if (x % 4 == 0) {
                val frameIndex = time % AnimationPresets.runFrames().size
                runFrame = AnimationPresets.runFrames()[frameIndex]
                time = frameIndex + 1
            }
            distance = frameSpeed * x
            // Each axis stops at its own distance, so the shorter one halts while the other
            // keeps scrolling.
            offsetX = if (distance > runDistance) runDistance.toFloat() else distance
            offsetY = if (distance > scrollDistance) scrollDistance.toFloat() else distance
            // A new Canvas wraps the same bitmap each frame, and the encoder reads that bitmap
            // right after draw returns.
            draw(Canvas(bitmap), 2F, videoWidth, offsetX.toInt(), offsetY.toInt(), runFrame, allowRunFrame, moving)
            encoder.encodeFrames(bitmap, 1)
            x++
        }
        // 第二段：角色欢呼并飘落彩带
        allowRunFrame = false
        celebrating = true
        // Particles are rebuilt at the video size just before the cheer phase, so leftovers from
        // an earlier run are never drawn.
        resetParticles(2F)
        // 3000 / 30 is 100, and the inclusive range below runs 101 frames.
        val frames = (celebrationDuration / fps).toInt()
        var cheerFrame = 1
        // offsetX and offsetY keep their last values from the scroll phase, so the scene stays
        // still while the character cheers.
        for (particleTimer in 0..frames) {
            if (particleTimer % 4 == 0) {
                // time carries over from the run phase, so the cheer cycle starts at that position
                // modulo the cheer frame count.
                val frameIndex = time % AnimationPresets.cheerFrames().size
                cheerFrame = AnimationPresets.cheerFrames()[frameIndex]
                time = frameIndex + 1
            }
            val canvas = Canvas(bitmap)
            draw(
                canvas,
                2F,
                videoWidth,
                offsetX.toInt(),
                offsetY.toInt(),
                cheerFrame,
                allowRunFrame,
                moving
            )
            drawParticles(canvas)
            encoder.encodeFrames(bitmap, 1)
        }
        encoder.encodeFrames(bitmap, 29, 2)
        // 第三段：片尾图标与水印淡入淡出
        val workShareBitmap = BitmapFactory.decodeResource(mActivity.resources, R.drawable.img_appicon)
        val logoBitmap =
            BitmapFactory.decodeResource(mActivity.resources, R.drawable.logo_watermark)
        val paint = Paint()
        // Alpha rises by 2 each frame, so the 90 frames end at 180. The 255 cap and the turn to
        // fading out apply only if more frames run.
        var fadeIn = true
        var alpha = 0
        for (frame in 1..90) {
            if (fadeIn) {
                alpha += 2
            } else {
                alpha -= 2
            }
            if (alpha > 255) {
                fadeIn = false
                alpha = 255
            }
            if (alpha < 0) {
                fadeIn = true
                alpha = 0
            }
            paint.alpha = alpha
            // drawWatermark paints the whole frame white first, so the end card replaces the scene
            // completely.
            drawWatermark(bitmap, workShareBitmap!!, logoBitmap!!, paint)
            encoder.encodeFrames(bitmap, 1, 3)
        }
        // The frame bitmap and both decoded images are released once every frame has been encoded.
        ContextHelper.recycle(bitmap)
        if (workShareBitmap != null) {
            ContextHelper.recycle(workShareBitmap)
        }
        if (logoBitmap != null) {
            ContextHelper.recycle(logoBitmap)
        }
        // Clears the particles and queues. componentImages, totalWorks and outputPath are kept for
        // later generateIfReady calls.
        resetState()
        RI.loadOptionBoolean(ContextHelper.getContext(this), "SP_KEY_SOUND", true)
        encoder.stopRecording()
        // Caching the path makes later generateIfReady calls reuse this file.
        outputPath = tempVideoFile.absolutePath
        // The share link is cleared, and the progress at recording time is saved in
        // videoRightUnit. This is persisted only when the cache holder exists.
        townlet?.shareUrl = ""
        townlet?.videoRightUnit = townlet!!.rightUnit
        val dao = TownletCacheHolder.instance
        if (dao != null) {
            dao.insertOrUpdate(townlet!!)
        }
        return tempVideoFile.absolutePath
    }

    private fun drawParticles(canvas: Canvas) {
        // Runs after draw on the same canvas, so the ribbons sit above the scene in each cheer
        // frame.
        particles?.forEach { layer ->
            if (layer.draw(canvas, videoWidth, videoWidth, textPaint, ribbonText, false)) {
                particleHits[layer.key()] = layer
            }
        }
    }

    private fun drawWatermark(
        bitmap: Bitmap,
        workShareBitmap: Bitmap,
        logoBitmap: Bitmap,
        paint: Paint
    ) {
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val marginHeightIcon =
            mActivity.resources.getDimensionPixelOffset(R.dimen.video_icon_margin_top)
        val marginHeightWater =
            mActivity.resources.getDimensionPixelOffset(R.dimen.video_water_margin_top)
        val widthIcon =
            mActivity.resources.getDimensionPixelOffset(R.dimen.video_icon_width)
        val heightIcon =
            mActivity.resources.getDimensionPixelOffset(R.dimen.video_icon_height)
        val widthLogo =
            mActivity.resources.getDimensionPixelOffset(R.dimen.video_water_width)
        val heightLogo =
            mActivity.resources.getDimensionPixelOffset(R.dimen.video_water_height)

        // Dimension resources are in screen pixels. The factor converts them to video pixels: a
        // 1080 screen and a 720 video give 1.5, so a 150 px icon becomes 100.
        val screenWidth = BitmapUtil.getWidthPixels()
        val factor = screenWidth.toFloat() / bitmap.width.toFloat()

        val widthIconDp = (widthIcon / factor).toInt()
        val heightIconDp = (heightIcon / factor).toInt()
        val icMaskTopPx = (marginHeightIcon / factor).toInt()

        val widthLogoDp = (widthLogo / factor).toInt()

        // Both the icon and the logo are centred horizontally. The icon's top is its scaled
        // margin, and the logo starts one scaled watermark margin below the icon's bottom.
        val widthIconCanvas = (bitmap.width - widthIconDp) / 2
        val icMaskLeftCanvas = widthIconCanvas
        val icMaskRightCanvas = icMaskLeftCanvas + widthIconDp
        val icMaskTopCanvas = icMaskTopPx
        val icMaskBottomCanvas = icMaskTopCanvas + heightIconDp

        val rectWorkshareBitmap = Rect(
            icMaskLeftCanvas, icMaskTopCanvas,
            icMaskRightCanvas, icMaskBottomCanvas
        )

        val srcIcoRect = Rect()

        srcIcoRect.left = 0
        srcIcoRect.right = workShareBitmap.width
        srcIcoRect.top = 0
        srcIcoRect.bottom = workShareBitmap.height
        canvas.drawBitmap(workShareBitmap, srcIcoRect, rectWorkshareBitmap, paint)

        val widthLogoCanvas = (bitmap.width - widthLogoDp) / 2
        val waterTopPx = (marginHeightWater / factor).toInt()
        val waterMaskTopCanvas = icMaskTopCanvas + heightIconDp + waterTopPx
        val waterMaskBottomCanvas = waterMaskTopCanvas + (heightLogo / factor).toInt()

        // Built from the icon rectangle, then every edge is overwritten below, so only the logo
        // geometry is used.
        val rectLogoBitmap = Rect(
            icMaskLeftCanvas, icMaskTopCanvas,
            icMaskRightCanvas, icMaskBottomCanvas
        )
        rectLogoBitmap.left = widthLogoCanvas
        rectLogoBitmap.right = widthLogoCanvas + widthLogoDp
        rectLogoBitmap.top = icMaskBottomCanvas + waterTopPx
        rectLogoBitmap.bottom = waterMaskBottomCanvas

        val srcWatermarkRect = Rect()
        srcWatermarkRect.left = 0
        srcWatermarkRect.right = logoBitmap.width
        srcWatermarkRect.top = 0
        srcWatermarkRect.bottom = logoBitmap.height
        canvas.drawBitmap(logoBitmap, srcWatermarkRect, rectLogoBitmap, paint)
    }

    private fun initParticles(width: Int, height: Int, scale: Float) {
        particles = ArrayList()
        // Creates particleCount layers, each given its index and the video size and scale.
        for (index in 0 until particleCount) {
            particles!!.add(AnimatedLayer(mActivity, width, height, index, scale))
        }
    }

    private fun resetParticles(factor: Float) {
        // The old layers and hit records are dropped before the new set is built.
        clearCaches()
        initParticles(videoWidth, videoHeight, factor)
    }

    private fun submitWork(work: DrawWork) {
        val uuid = work.uuid
        // Blank or missing uuids are skipped here and never counted in totalWorks, so nothing
        // waits for them.
        if (uuid == null || uuid.isBlank()) return
        if (runningCount < maxConcurrent) {
            renderWork(work)
        } else {
            queueWork(work)
        }
    }

    /**
     * Only callers of submitWork reach this, and those have already filtered out null uuids.
     */
    private fun queueWork(work: DrawWork) {
        if (work.uuid != null) {
            pendingWorks.add(work)
        }
    }

    private fun clearCaches() {
        particleHits.clear()
        particles?.clear()
        particles = null
    }

    private fun markNotReady() {
        ready = false
    }

    /**
     * 渲染完成或失败后，按并发限制尝试启动下一个待处理任务
     */
    private fun startNextPending(count: Boolean = true) {
        // count false skips freeing a slot; every call here uses the default.
        if (count) {
            if (runningCount > 0) runningCount--
        }
        if (pendingWorks.isEmpty()) return
        // Starting the next work calls renderWork, which takes the slot just freed.
        val nextWork = pendingWorks.removeAt(pendingWorks.size - 1)
        renderWork(nextWork)
    }

    /**
     * 缓存渲染完成的作品；若已请求生成视频且全部作品就绪，则开始生成
     */
    private fun storeBitmap(bitmap: Bitmap?, work: DrawWork) {
        // Entries are keyed by uuid. A duplicate uuid replaces its entry and does not raise the
        // count that is compared with totalWorks. A work with no bitmap lowers totalWorks instead.
        if (bitmap != null) componentImages[work.uuid!!] = ComponentImage(work) else totalWorks = totalWorks?.minus(1)
        // When every work has been dropped, totalWorks reaches 0 and a pending request fires
        // without any image cached.
        if (totalWorks == null || totalWorks != 0) {
            // Generation starts here only if it was requested earlier. Clearing generatePending makes
            // it fire once.
            if (totalWorks == componentImages.size && generatePending) {
                generateIfReady()
                generatePending = false
            }
        } else if (generatePending) {
            generateIfReady()
            generatePending = false
        }
    }


    /**
     * 获取角色欢呼动作的帧图片
     */
    private fun loadCheerBitmap(index: Int): Bitmap? {
        // Out-of-range indices and missing cheer lists return null, and draw then falls back to
        // the still image.
        val cheers = UserInfo.currUserInfo?.image?.cheers ?: return null
        if (index in cheers.indices) {
            return BitmapManagerProvider.getFromContext(mActivity).loadAssetSync(cheers[index])
        }
        return null
    }

    /**
     * 获取角色奔跑动作的帧图片
     */
    private fun loadRunBitmap(index: Int): Bitmap? {
        val runs = UserInfo.currUserInfo?.image?.runs ?: return null
        if (index in runs.indices) {
            return BitmapManagerProvider.getFromContext(mActivity).loadAssetSync(runs[index])
        }
        return null
    }


    private fun loadPrizeBitmap(work: DrawWork, prize: Gift?): Bitmap? {
        if (prize == null) return null
        // A finished drawing shows the prize's finished asset, and an unfinished one shows the
        // normal asset.
        return if (work.drawCompleted) {
            BitmapManagerProvider.getFromContext(mActivity).loadAssetSync(prize.assetsFinish)
        } else {
            BitmapManagerProvider.getFromContext(mActivity).loadAssetSync(prize.assetsNormal)
        }
    }

    /**
     * 对 runs/cheers 资源按字符串排序，保证动画帧顺序稳定
     */
    private fun sortAssets() {
        // Sorts the user's lists in place, so the order persists for any other reader of the same
        // objects.
        UserInfo.currUserInfo?.image?.runs?.sortBy { it }
        UserInfo.currUserInfo?.image?.cheers?.sortBy { it }
    }

    /**
     * 根据小镇的完成进度计算遮罩透明度
     */
    private fun updateAlphaFromTownlet() {
        val current = townlet ?: return
        updateAlpha(current.totalUnit, current.rightUnit)
    }

    private fun updateAlpha(size: Long, width: Long) {
        val alpha = when {
            size != 0L -> {
                // Example: totalUnit 1000 and rightUnit 500 give 500 / 3.92, which is 127. Equal
                // values give 255, and a total of 0 gives no mask.
                if (size == width) 255 else (width / (size / 255f)).toInt()
            }
            else -> 0
        }
        if (this.alpha == null || this.alpha != alpha) {
            this.alpha = alpha
        }
    }

    /**
     * 完全重置状态，放弃当前生成任务
     */
    fun resetState() {
        ready = true
        // While a frame is being drawn, only ready is reset; the queues, counters and particles
        // are left as they are.
        if (rendering) return
        clearCaches()
        // Dropping the count without stopping running renders means their later completions find
        // it at 0 and leave it there.
        runningCount = 0
        pendingWorks.clear()
    }

    companion object
}
