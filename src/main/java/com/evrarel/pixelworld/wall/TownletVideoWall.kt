/*
 * Turns a townlet's drawn works and the current user's person into a scrolling video file, then
 * reports the result through the completion callback. loadTownlet stores the scene geometry and
 * loads each work's bitmap on an IO thread, at most five at a time, with the rest queued. Loaded
 * works are registered by uuid in componentImages. startRecordVideo waits until every expected
 * work is registered or has dropped out, then encodes on an IO thread. The video is a scroll
 * phase, a cheer phase with overlays and a watermark fade, and drawFrame paints each frame into
 * one reused bitmap.
 */
package com.evrarel.pixelworld.wall

import android.annotation.SuppressLint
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
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.bean.ComponentImage
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Gift
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.bitmapCache.BitmapCache
import com.evrarel.pixelworld.bitmapCache.BitmapProvider
import com.evrarel.pixelworld.ui.widget.OverlayView
import com.evrarel.pixelworld.utils.BitmapUtil
import com.evrarel.pixelworld.utils.RI
import db.RealmHolder
import ext.ContextHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * The completion callback receives wallId together with a path: null while the encoder is busy, an
 * empty string when encoding failed, or the video file's path.
 */
@SuppressLint("CheckResult")
class TownletVideoWall(
    private val mActivity: Activity,
    val wallId: Int,
    private val mCompletion: (Int, String?) -> Unit
) {
    companion object

    /**
     * Upper bound for w_count. submitWork queues any work that arrives while this many loads are
     * running.
     */
    private val maxConcurrentLoads = 5

    /**
     * Set by loadTownlet, but encodeVideo draws with its own local scale of 2.
     */
    private var scene_scale = 1f
    private var townlet: Townlet? = null
    private var works: List<DrawWork>? = null
    /**
     * True only while drawFrame runs. reset checks it so the overlays are not cleared in the
     * middle of a frame.
     */
    private var isDrawing = false
    private var total_unit = 0
    private var sceneWidth = 0
    private var sceneHeight = 0
    private var unitSize = 0
    private var base_width = 0
    private var base_heigth = 0
    private var videoWidth = 0
    private var videoHeight = 0
    private var moveSpeed = 80f
    /**
     * Divisor in encodeVideo's moveSpeed, so a larger value scrolls more slowly and gives a longer
     * video.
     */
    private var frame_scale = 4f
    /**
     * Scroll length in scene units: the larger of sceneWidth and sceneHeight, set at the start of
     * encodeVideo.
     */
    private var frameLimit = 0
    private var isFirst = true
    private var isRepeat = false
    private val encoderLazy = lazy { VideoEncoder() }
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val alphaPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint()
    /**
     * Length of the cheer phase in milliseconds. At 30 ms per frame, 3000 gives 100 steps.
     */
    private var recordWorkTime = 3000
    /**
     * Number of bitmap loads in flight. loadWorkAsync increments it and completeLoad decrements
     * it, never below 0.
     */
    private var w_count = 0
    /**
     * Works that are waiting for a load slot. completeLoad takes them from the end, so the last
     * queued work starts first.
     */
    private var works_pend: ArrayList<DrawWork> = ArrayList()
    private var isReady = true
    private var isRecord = false
    /**
     * Once set by encodeVideo, startRecordVideo returns this path without encoding again; nothing
     * in this class clears it.
     */
    private var videoPath: String? = null
    /**
     * Maps a work's uuid to the work, only for works whose bitmap loaded. drawFrame skips any work
     * that is not in this map.
     */
    private val componentImages = HashMap<String?, ComponentImage>()
    private var recordSubscription: Disposable? = null
    /**
     * Set when startRecordVideo is called before all works are ready. onWorkBitmapReady then
     * starts the recording once the counts match.
     */
    private var shouldRecord = false
    /**
     * Fade alpha from 0 to 255 for works that are not clickable; see updateAlpha.
     */
    private var maskAlpha: Int? = null
    private val ribbonText = mActivity.getString(R.string.ribbon)
    private var overlayViews: ArrayList<OverlayView>? = null
    private var overlay_count = 100
    /**
     * Overlays whose draw call reported a hit, keyed by their key. Insertion order is kept.
     */
    private var hitMap: MutableMap<String, OverlayView> = LinkedHashMap()

    val callback get() = mCompletion

    init {
        textPaint.isAntiAlias = true
        // Overlays draw ribbonText with this font, centred on its position.
        textPaint.typeface = Typeface.createFromAsset(mActivity.assets, "iconfont.ttf")
        textPaint.textAlign = Paint.Align.CENTER
    }

    /** Updates the fade alpha of not yet completed works from the townlet's unlock progress. */
    private fun refreshAlpha() {
        val t = townlet ?: return
        updateAlpha(t.totalUnit, t.rightUnit)
    }

    /**
     * Maps progress to 0–255 as right*255/total. For example, total 1000 and right 500 give
     * 500/(1000/255f) = 127.5, stored as 127. A total of 0 gives 0, and finished progress gives
     * 255.
     */
    private fun updateAlpha(total: Long, right: Long) {
        val value = when {
            total == 0L -> 0
            total != right -> (right / (total / 255f)).toInt()
            else -> 255
        }

        // An unchanged value returns early; this only skips the assignment.
        if (maskAlpha == value) return
        maskAlpha = value
    }

    private fun submitWork(work: DrawWork) {
        // A work without a uuid is dropped here, which is why loadTownlet leaves it out of
        // expectedCount.
        if (work.uuid.isNullOrBlank()) return

        if (w_count < maxConcurrentLoads) {
            loadWorkAsync(work)
        } else {
            enqueueWork(work)
        }
    }

    private fun loadWorkAsync(work: DrawWork): Disposable {
        // The slot is counted here, on the main thread, where submitWork checks it. Error and
        // completion both call completeLoad, so each load frees exactly one slot. A work whose
        // bitmap is null or fails is not registered and is no longer waited for.
        w_count++
        return Observable.create<Bitmap> { emitter ->
            val bitmap = BitmapProvider.getInstance().getWorkBitmap(work, !work.hasDrawCache, 0f)
            // A null bitmap just completes without emitting, so the completion handler counts the
            // work as missing.
            if (bitmap != null) {
                emitter.onNext(bitmap)
            }
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap ->
                onWorkBitmapReady(bitmap, work)
            }, {
                // The containsKey check stops a work that already emitted its bitmap from also
                // lowering expectedCount.
                if (!componentImages.containsKey(work.uuid)) onWorkBitmapReady(null, work)
                completeLoad()
            }, {
                if (!componentImages.containsKey(work.uuid)) onWorkBitmapReady(null, work)
                completeLoad()
            })
    }

    // Frees a loading slot and starts the next pending work, if any.
    private fun completeLoad(finished: Boolean = true) {
        // finished=false would only start the next pending work without freeing a slot; the calls
        // shown here always pass true.
        if (finished && w_count > 0) {
            w_count--
        }
        if (works_pend.isEmpty()) return
        // loadWorkAsync takes the slot again, so w_count stays at the limit while the queue
        // drains.
        loadWorkAsync(works_pend.removeAt(works_pend.size - 1))
    }

    private fun onWorkBitmapReady(bitmap: Bitmap?, work: DrawWork) {
        // Only the work is kept here, not the bitmap. drawFrame fetches the bitmap again from
        // BitmapProvider on every frame. A work with no bitmap lowers expectedCount instead.
        if (bitmap != null) componentImages[work.uuid!!] = ComponentImage(work) else expectedCount = expectedCount?.minus(1)

        // Both branches start the recording at most once per request, because shouldRecord is
        // cleared. For example, six works where one bitmap is null give expectedCount 5, and the
        // fifth registered work triggers startRecordVideo.
        if (expectedCount == 0 && shouldRecord) {
            startRecordVideo()
            shouldRecord = false
        } else if (expectedCount == componentImages.size && shouldRecord) {
            startRecordVideo()
            shouldRecord = false
        }
    }

    /**
     * isReady is always set, but while a frame is drawing the overlay and queue state is left
     * untouched. In-flight loads are not cancelled, so their callbacks still run completeLoad.
     */
    fun reset() {
        isReady = true
        if (isDrawing) return
        clearOverlays()
        w_count = 0
        works_pend.clear()
    }

    private fun enqueueWork(work: DrawWork) {
        if (work.uuid != null) {
            works_pend.add(work)
        }
    }

    private fun clearOverlays() {
        hitMap.clear()
        overlayViews?.clear()
        overlayViews = null
    }

    private fun markNotReady() {
        isReady = false
    }

    private fun prepareImages() {
        sortImageLists()
    }

    /**
     * The run and cheer frame lists are sorted in place, so index i in getRunBitmap and
     * getCheerBitmap follows the sorted order. Lists with one element or none are left as they
     * are.
     */
    private fun sortImageLists() {
        UserInfo.getCurrUserInfo()?.image?.runs?.let { images ->
            if (images.size > 1) {
                images.sortWith { a, b -> compareValues(a, b) }
            }
        }

        UserInfo.getCurrUserInfo()?.image?.cheers?.let { images ->
            if (images.size > 1) {
                images.sortWith { a, b -> compareValues(a, b) }
            }
        }
    }


    /**
     * Number of works still expected to load. It is lowered for each work that ends without a
     * bitmap.
     */
    private var expectedCount: Int? = 0

    fun loadTownlet(
        works: List<DrawWork>,
        townlet: Townlet,
        scale: Float,
        sceneWidth: Int,
        sceneHeight: Int,
        unitSize: Int,
        totalUnit: Int,
        widthUnit: Int,
        heightUnit: Int
    ) {
        // Everything is stored before any work is submitted, because a fast load completion may
        // already call startRecordVideo, which reads these fields.
        markNotReady()
        scene_scale = scale
        this.townlet = townlet
        this.works = works
        // This is set before any work is submitted, so onWorkBitmapReady compares against this
        // townlet's count. Works without a uuid are never loaded (submitWork), so they are not
        // counted.
        this.expectedCount = works.count { !it.uuid.isNullOrBlank() }
        // Reset here; encodeVideo computes the real limit when recording starts.
        frameLimit = 0
        this.unitSize = unitSize
        this.sceneWidth = sceneWidth
        this.sceneHeight = sceneHeight
        this.total_unit = totalUnit
        base_width = widthUnit
        base_heigth = heightUnit
        // Sets maskAlpha for the new townlet before any frame is drawn.
        refreshAlpha()
        if (this.works != null) {
            prepareImages()
            this.works?.forEach { work -> submitWork(work) }
        }
    }

    private fun getCheerBitmap(i: Int): Bitmap? {
        val image = UserInfo.getCurrUserInfo()?.image ?: return null

        return image.cheers?.let {
            // Out-of-range indexes, including the -1 that drawFrame passes for frame id 0, return
            // null so the still bitmap is used.
            if (i >= 0 && i < it.size) {
                BitmapCache.getInstance(mActivity).getBitmap(it[i])
            } else {
                null
            }
        }
    }

    /**
     * Draws one frame. x and y are scroll distances in scene units, and y moves the works
     * horizontally. w is the canvas width in pixels, used for culling.
     */
    private fun drawFrame(
        cas: Canvas,
        scale: Float,
        w: Int,
        x: Int,
        y: Int,
        frame_id: Int,
        allowRunFrame: Boolean,
        moving: Boolean
    ) {
        isDrawing = true
        var draw_person = false

        // Works are drawn from the last index to the first, so earlier works end up on top.
        for (i in works!!.indices.reversed()) {
            val work = works!![i]
            // The person is drawn once, right before the first work below its level.
            val person = townlet?.person
            if (person != null && work.level < person.level && !draw_person) {
                val assets = UserInfo.getCurrUserInfo()?.image?.assets
                if (assets != null) {
                    var personBitmap = BitmapCache.getInstance(mActivity).getBitmap(assets)

                    if (personBitmap != null && !personBitmap.isRecycled) {
                        // x and y grow together until one reaches its scene size, so dx is the
                        // distance past that point. For example, sceneWidth 1000, sceneHeight 600
                        // and distance 800 give x 800, y 600 and dx 200.
                        val dx = x - y
                        // In repeat mode the still person bitmap is swapped for a 1-based
                        // animation frame. It uses a run frame while allowRunFrame is set and dx
                        // is not negative, and a cheer frame otherwise; a missing frame keeps the
                        // still bitmap.
                        if (moving) {
                            personBitmap = if (allowRunFrame && dx >= 0) {
                                getRunBitmap(frame_id - 1) ?: personBitmap
                            } else {
                                getCheerBitmap(frame_id - 1) ?: personBitmap
                            }
                        }
                        BitmapUtil.drawCancas(cas, personBitmap!!, scale, person.mapx + dx, person.mapy, paint)
                    }
                }
                draw_person = true
            }

            if (componentImages[work.uuid] != null) {
                val data = componentImages[work.uuid]!!
                // The bitmap is fetched again on every frame, as stated in onWorkBitmapReady. A
                // null result here would throw.
                val bitmap =
                    BitmapProvider.getInstance().getWorkBitmap(data.work, !data.work.hasDrawCache, 0f)!!
                // The work's size is overwritten on every frame with what was drawn: repeatWidth
                // for repeating works, otherwise the bitmap width.
                if (data.work.isRepeat) {
                    data.work.width = data.work.repeatWidth

                } else {
                    data.work.width = bitmap.width
                }
                data.work.height = bitmap.height
                val bw = if (data.work.isRepeat) data.work.repeatWidth else bitmap.width
                val itemX = (data.work.workWidth + data.work.mapx) * scale
                var top = data.work.mapy * scale
                // Works with a repeatWidth scroll at speed percent of the scroll rate. For
                // example, scale 2, workWidth+mapx 100, y 50 and speed 50 give itemX 200 and
                // leftPos 150; without a repeatWidth, leftPos is 100.
                var leftPos = if (work.repeatWidth != 0) {
                    itemX - y * scale * (work.speed / 100f)
                } else {
                    itemX - y * scale
                }
                // Works lying entirely left of the canvas or starting past its right edge are
                // skipped. Their size fields were already updated above.
                if (leftPos + bw * scale < 0) {
                    continue
                }
                if (leftPos > w) {
                    continue
                }
                if (data.work.isRepeat) {
                    BitmapUtil.drawCancas(
                        cas, bitmap, data.work.repeatWidth, scale,
                         leftPos / scale, top / scale, paint
                    )
                } else {
                    BitmapUtil.drawCancas(cas, bitmap, scale, leftPos / scale, top / scale, paint)
                }

                // Only NPC works whose reward is explicitly false show a gift. A null
                // hasCompletedReward shows none.
                if (data.work.isNPC) {
                    if (data.work.hasCompletedReward == false) {
                        val gift = data.work.gift
                        if (gift != null) {
                            val giftBitmap = getGiftBitmap(data.work, gift)
                            if (giftBitmap != null) {
                                // The gift moves with the plain scroll y and ignores the work's
                                // mapx and speed. Like the work, it is passed in unscaled units.
                                val dx = data.work.workWidth + gift.x - y
                                BitmapUtil.drawCancas(
                                    cas,
                                    giftBitmap,
                                    scale,
                                    dx,
                                    gift.y,
                                    paint
                                )
                            }
                        }
                    }
                }

                // Works that are not clickable get a second pass at maskAlpha over the
                // normal image. A null alpha becomes 0 and is skipped like a zero alpha.
                if (!data.work.clickable
                    && (maskAlpha == null || maskAlpha != 0)
                ) {
                    alphaPaint.alpha = maskAlpha ?: 0

                    if (alphaPaint.alpha != 0) {
                        // Unlike the first pass, this fetch always passes false as the second
                        // argument.
                        val bitmap = BitmapProvider.getInstance().getWorkBitmap(data.work, false, 0f)!!

                        if (data.work.isRepeat) {
                            BitmapUtil.drawCancas(
                                cas, bitmap, data.work.repeatWidth,
                                scale, leftPos / scale, top / scale, alphaPaint
                            )
                        } else {
                            BitmapUtil.drawCancas(
                                cas,
                                bitmap,
                                scale,
                                leftPos / scale,
                                top / scale,
                                alphaPaint
                            )
                        }
                    }
                }
            }
        }

        // If no work is below the person's level, the person is drawn last, on top of every work.
        if (!draw_person) {
            val person = townlet?.person
            if (person != null) {
                val assets = UserInfo.getCurrUserInfo()?.image?.assets
                if (assets != null) {
                    var personBitmap = BitmapCache.getInstance(mActivity).getBitmap(assets)
                    if (personBitmap != null && !personBitmap.isRecycled) {
                        val dx = x - y
                        if (moving) {
                            personBitmap = if (allowRunFrame && dx >= 0) {
                                getRunBitmap(frame_id - 1) ?: personBitmap
                            } else {
                                getCheerBitmap(frame_id - 1) ?: personBitmap
                            }
                        }
                        BitmapUtil.drawCancas(
                            cas,
                            personBitmap!!,
                            scale,
                            person.mapx + dx,
                            person.mapy,
                            paint
                        )
                    }
                }
            }
        }
        isDrawing = false
    }

    /**
     * Same bounds rule as getCheerBitmap, applied to the run frame list.
     */
    private fun getRunBitmap(index: Int): Bitmap? {
        val image = UserInfo.getCurrUserInfo()?.image ?: return null

        return image.runs?.let {
            if (index >= 0 && index < it.size) {
                BitmapCache.getInstance(mActivity).getBitmap(it[index])
            } else {
                null
            }
        }
    }

    fun startRecordVideo() {
        // If loads are still pending, only the request is noted; onWorkBitmapReady calls back here
        // when the counts match.
        if (expectedCount == 0 || expectedCount == componentImages.size) {
            // A recording already in progress is reported at once with a null path.
            if (encoder.isRecording) {
                mCompletion(wallId, null)
                return
            }

            if (videoPath != null) {
                mCompletion(wallId, videoPath)
                return
            }

            // Encoding runs on an IO thread, and the callback runs on the main thread only after
            // the media scanner has finished with the file.
            recordSubscription = Observable.create<String> {
                try {
                    val path = arrayOf(encodeVideo())
                    MediaScannerConnection.scanFile(mActivity, path, null) { _, _ ->
                        it.onNext(path[0])
                        it.onComplete()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    encoder.stop()
                    // An empty path tells the caller the video failed.
                    it.onNext("")
                    it.onComplete()
                }
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mCompletion(wallId, it)
                }, {
                    it.printStackTrace()
                })
        } else {
            shouldRecord = true
        }
    }

    /**
     * Writes the video synchronously and returns its path. It is meant for the IO thread used by
     * startRecordVideo.
     */
    private fun encodeVideo(): String {
        val videoFile = townlet!!.tempVideoFile
        if (videoFile.exists()) {
            videoFile.delete()
        }

        val mergeFile = townlet!!.tempMergeVideoFile
        if (mergeFile.exists()) {
            mergeFile.delete()
        }

        var frameCount: Int
        var canvas: Canvas
        // The video is twice the base unit size, matching the drawing scale of 2 below.
        videoHeight = (2.0f * base_heigth).toInt()
        videoWidth = (2.0f * base_width).toInt()

        encoder.start(videoFile.absolutePath, videoWidth, videoHeight)

        var scene_scale =
            2.0f
        // sceneHeight/unitSize is integer division, so a unitSize of 0 throws. For example,
        // sceneHeight 3000 and unitSize 10 give 300/4 = 75, and scene_frame = 75/30 = 2.5 scene
        // units per frame.
        moveSpeed = sceneHeight / unitSize / frame_scale
        var scene_frame = moveSpeed / 30.0f

        frameLimit = if (sceneWidth > sceneHeight) sceneWidth else sceneHeight
        // One bitmap is reused for every frame. Each frame draws over it without clearing it
        // first.
        var bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888)
        var distance = 0.0f
        var frame_x = 0.0f
        var frame_y = 0.0f
        frameCount = 0
        var frameIndex = 0
        var runFrame = 1
        this.isFirst = true
        isRepeat = true
        // The distance is computed after the check, so the frame at or past the limit is still
        // written. With limit 3000 and step 2.5, frames 0 to 1200 are written, which is 1201
        // frames.
        while (distance < frameLimit) {
            // The run frame changes only every fourth video frame, cycling through
            // FrameSequences.runFrames().
            if (frameCount % 4 == 0) {
                val index = frameIndex % FrameSequences.runFrames().size
                runFrame = FrameSequences.runFrames()[index]
                frameIndex = index + 1
            }
            distance = frameCount * scene_frame
            // Each axis stops at its scene size while the other keeps moving.
            frame_x = if (distance > sceneWidth) sceneWidth.toFloat() else distance
            frame_y = if (distance > sceneHeight) sceneHeight.toFloat() else distance

            canvas = Canvas(bitmap)
            drawFrame(
                canvas, scene_scale, videoWidth, frame_x.toInt(), frame_y.toInt(), runFrame,
                isFirst, isRepeat
            )
            encoder.writeFrame(bitmap, 1)
            frameCount++

        }
        // Passed to drawFrame as allowRunFrame, so from here on the person uses cheer frames.
        this.isFirst = false
        isRecord = true
        // Fresh overlays are created before the cheer phase, at the fixed video size.
        resetOverlays(scene_scale)
        var cheerFrame = 1
        val count = (recordWorkTime / 30.0f).toInt()
        // The range 0..count is inclusive, so 3000/30 gives 101 frames. These frames hold the
        // final scroll position and add the overlays.
        for (step in 0..count) {
            if (step % 4 == 0) {
                // frameIndex carries on from the scroll phase and is wrapped to this sequence's
                // size.
                val index = frameIndex % FrameSequences.cheerFrames().size
                cheerFrame = FrameSequences.cheerFrames()[index]
                frameIndex = index + 1
            }
            canvas = Canvas(bitmap)
            drawFrame(
                canvas, scene_scale, videoWidth, frame_x.toInt(), frame_y.toInt(), cheerFrame,
                isFirst, isRepeat
            )
            drawOverlays(canvas)
            encoder.writeFrame(bitmap, 1)
        }

        var rep = 29
        // The last cheer frame is repeated through the encoder before the watermark phase starts.
        encoder.writeFrames(bitmap, rep, 2)

        val overlay = BitmapFactory.decodeResource(mActivity.resources, R.drawable.img_appicon)
        val watermark = BitmapFactory.decodeResource(mActivity.resources, R.drawable.logo_watermark)
        val paint = Paint()
        var bFrame = true
        var count_alpha = 0
        var count_wm = 1

        // Runs 90 frames. The alpha rises by 2 each frame, up to 180 on the last one, and would
        // bounce back between 0 and 255 if the loop ran longer.
        while (count_wm < 91) {
            if (bFrame) {
                count_alpha += 2
            } else {
                count_alpha -= 2
            }
            if (count_alpha > 255) {
                count_alpha = 255
                bFrame = false
            }
            if (count_alpha < 0) {
                count_alpha = 0
                bFrame = true
            }
            paint.alpha = count_alpha
            // The shared bitmap is repainted white with the icon and watermark, so the scene does
            // not appear in these frames.
            drawWatermark(bitmap, overlay!!, watermark!!, paint)

            encoder.writeFrames(bitmap, 1, 3)

            count_wm++
        }

        ContextHelper.recycleBitmap(bitmap)
        if (overlay != null) {
            ContextHelper.recycleBitmap(overlay)
        }
        if (watermark != null) {
            ContextHelper.recycleBitmap(watermark)
        }
        // The frame bitmap was recycled just above; here the load state and overlays are cleared.
        this.reset()
        RI.loadOptionBoolean(ContextHelper.getContext(this), "SP_KEY_SOUND", true)

        encoder.stop()
        // videoPath is set only after the encoder stops, so startRecordVideo reuses it only for a
        // finished file.
        videoPath = videoFile.absolutePath
        townlet?.shareUrl = ""
        // The townlet is saved with the progress shown in the video and an empty share URL.
        townlet?.let { it.videoRightUnit = it.rightUnit }
        RealmHolder.getRealm()?.insertOrUpdate(townlet!!)
        return videoFile.absolutePath
    }

    /**
     * Draws the fading app icon centred near the top of dst and the watermark centred below it.
     */
    private fun drawWatermark(
        dst: Bitmap,
        overlay: Bitmap,
        watermark: Bitmap,
        paint: Paint
    ) {
        val cas = Canvas(dst)
        cas.drawColor(Color.WHITE)
        val re = mActivity.resources
        val iconMarginTop = re.getDimensionPixelOffset(R.dimen.video_icon_margin_top)
        val waterMarginTop = re.getDimensionPixelOffset(R.dimen.video_water_margin_top)
        val iconWidth = re.getDimensionPixelOffset(R.dimen.video_icon_width)
        val iconHeight = re.getDimensionPixelOffset(R.dimen.video_icon_height)
        val waterWidth = re.getDimensionPixelOffset(R.dimen.video_water_width)
        val waterHeight = re.getDimensionPixelOffset(R.dimen.video_water_height)
        // Dimension resources are sized for the screen width, so they are divided by the
        // screen-to-video ratio. For example, a screen 1080 wide and a video 720 wide give 1.5, so
        // an icon 150 px wide becomes 100.
        val scale = BitmapUtil.widthPixels.toFloat() / dst.width
        val iconW = (iconWidth / scale).toInt()
        val iconH = (iconHeight / scale).toInt()
        val iconMgTop = (iconMarginTop / scale).toInt()
        val waterW = (waterWidth / scale).toInt()
        val left = (dst.width - iconW) / 2
        val iconRect = Rect(
            left,
            iconMgTop,
            left + iconW,
            iconMgTop + iconH
        )
        val iconSrcRect = Rect(0, 0, overlay.width, overlay.height)
        cas.drawBitmap(overlay, iconSrcRect, iconRect, paint)
        // The icon rectangle is reused for the watermark: its top moves down by the icon height
        // plus the margin.
        iconRect.left = (dst.width - waterW) / 2
        iconRect.right = iconRect.left + waterW
        iconRect.top += iconH + (waterMarginTop / scale).toInt()
        iconRect.bottom = iconRect.top + (waterHeight / scale).toInt()
        val waterRect = Rect(0, 0, watermark.width, watermark.height)
        cas.drawBitmap(watermark, waterRect, iconRect, paint)
    }

    /**
     * The encoder is created on first use, which the first startRecordVideo check triggers.
     */
    private val encoder: VideoEncoder get() = encoderLazy.value

    private fun getGiftBitmap(work: DrawWork, gift: Gift?): Bitmap? {
        return if (gift != null) {
            // Completed works show the finished gift asset, and others show the normal one.
            if (work.drawCompleted) BitmapCache.getInstance(mActivity)
                .getBitmap(gift.assetsFinish) else BitmapCache.getInstance(
                mActivity
            ).getBitmap(gift.assetsNormal)
        } else null
    }

    /**
     * Creates overlay_count overlays, each given its index and the scale w.
     */
    private fun createOverlays(width: Int, height: Int, w: Float) {
        overlayViews = ArrayList<OverlayView>()
        var i = 0
        while (i < overlay_count) {
            overlayViews!!.add(OverlayView(mActivity, width, height, i, w))
            i++
        }
    }

    private fun resetOverlays(w: Float) {
        clearOverlays()
        createOverlays(videoWidth, videoHeight, w)
    }

    private fun drawOverlays(cas: Canvas) {
        overlayViews?.let {
            for (dt in it) {
                // width is passed as both size arguments. Each overlay that reports true is
                // remembered in hitMap, and a repeated key replaces the earlier entry.
                if (dt.draw(cas, videoWidth, videoWidth, textPaint, ribbonText, false)) {
                    hitMap[dt.getKey()] = dt
                }
            }
        }
    }

}
