/*
 * Shows a large zoomable map built from many pieces, with a combined background image handled by
 * the subsampling view and animated pieces, loaded map bitmaps and clouds painted over it on each
 * frame. setMaps splits the input into static and animated lists and loads the static bitmaps on
 * io threads, at most loadLimit at a time. It also builds a grid of per-cell piece indices that
 * taps are resolved against. Once every static map has loaded or failed, onMapBitmapLoaded writes
 * the combined image to a cache file, shows it and queues the cloud loads. When the last cloud
 * arrives, loading clears and the frame animator starts. A tap selects a townlet, recenters on it
 * and runs a tick loop that drifts and fades that townlet's clouds. Guide mode consumes all
 * touches and lays grayscale copies over pieces outside the guided townlet.
 */
package com.evrarel.pixelworld.ui.widget.map

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.animation.LinearInterpolator

import app.drawing.AlertFragmentHost

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.bean.Cloud
import com.evrarel.pixelworld.bean.DrawMap
import com.evrarel.pixelworld.bean.MapImage
import com.evrarel.pixelworld.color.data.DrawingMapUnit
import com.evrarel.pixelworld.drawboard.SourceDrawHelper
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.AssetsUtil
import com.evrarel.pixelworld.utils.BitmapUtil
import com.evrarel.pixelworld.utils.StorageUtils
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.toastOne

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.HashMap

import kotlin.jvm.JvmOverloads

import helper.ContextHelper
import app.bitmap.BitmapManagerProvider
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LargeBitmapView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null
) : SubsamplingScaleImageView(context, attr) {

    /**
     * The colour combined image is written here by createCacheBitmap(false), and loadCachedBitmap
     * reads it back so a new view can show the last map before setMaps runs. The path is rebuilt
     * on every access.
     */
    val drawCacheFile: File
        get() = File(StorageUtils.getUserDrawMapCacheFolder(), "map")

    /**
     * The guide-mode combined image is written here by createCacheBitmap(true) and guideMapBitmap.
     */
    val drawGuideCacheFile: File
        get() = File(StorageUtils.getUserDrawMapGuideCacheFolder(), "map")

    /**
     * This is the margin in map units that is added around every piece. It is 0 until a preview or
     * render bitmap is built, and 75 after that. handleTap subtracts it, scaled by mapScale,
     * before it looks up the grid.
     */
    val mapXY: Float
        get() = mapOffset

    private val bitmapPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val grayPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pendingMaps = ArrayList<DrawMap>()
    /**
     * The same cap applies separately to concurrent map loads and to concurrent cloud loads.
     */
    private val loadLimit = 5
    /**
     * Holds only the static maps whose bitmap loaded, keyed by DrawMap.uuid. Its size is compared
     * with expectedMapCount to decide when the combined image can be built.
     */
    private val mapImages = HashMap<String, MapImage>()
    /**
     * Set to the number of static maps in setMaps and lowered by one for each failed load. When it
     * equals the size of mapImages, every static map has either loaded or failed.
     */
    private var expectedMapCount: Int? = 0

    /**
     * setMaps sets this to false and recycleAll sets it to true. When keepCache is true,
     * recycleAll returns before it frees any bitmaps.
     */
    private var dirty = true
    private var keepCache = false
    /**
     * Counts the map loads currently running. enqueueMap compares it with loadLimit, and
     * drainMapQueue lowers it.
     */
    private var activeMapLoads = 0

    private var maps: ArrayList<DrawMap>? = null

    /**
     * Factor from map units to image pixels. It multiplies mapx, mapy, the margin and the tap
     * coordinates throughout.
     */
    private var mapScale = 0f
    /**
     * width and height are the combined image size before the margin is added. oldWidth and
     * oldHeight are the column and row counts of the units grid.
     */
    private var width = 0
    private var height = 0
    private var oldWidth = 0
    private var oldHeight = 0

    // UUIDs
    private var focusUuid = ""
    /**
     * The townlet that guideMapBitmap leaves without a gray overlay.
     */
    private var jsUuid = ""
    /**
     * Copied from focusUuid when the guide image is built. Pieces and clouds of any other townlet
     * get a gray overlay, but only while this is non-empty.
     */
    private var guideTownletUuid = ""
    /**
     * Image coordinates of the centre of the last focused piece that had loaded. unlockTown reuses
     * them when the focus has not changed.
     */
    private var centerX = 0f
    private var centerY = 0f
    var townletLockUuid: String? = null
        private set
    private var mapOffset = 0f
    private var guideMode = false
    private var bgColor = 0
    /**
     * While true, onDraw paints only the base image. It is cleared once the clouds are ready, or
     * at once if there are none.
     */
    private var loading = true

    // Drawing units / helpers
    private var drawer: SourceDrawHelper? = null
    /**
     * Indexed as [row][column] in map units. Each cell keeps an index into maps or animMaps, and
     * its isAnim flag says which list. handleTap reads an index of -1 as empty ground.
     */
    private var units: Array<Array<DrawingMapUnit>>? = null
    private var drawClickListener: AlertFragmentHost? = null

    // Cloud
    private var cloudPaint: Paint? = null
    private var animPaint: Paint? = null
    /**
     * Alpha for clouds that are not focused. Focused clouds are drawn at getDefaultAlpha, which is
     * this value minus ALPHA_STEP.
     */
    private var baseAlpha = 0xFF
    private var clouds: ArrayList<Cloud>? = null
    private var animMaps: ArrayList<DrawMap>? = null
    private var animBitmaps: HashMap<String, Bitmap>? = HashMap()
    /**
     * ALPHA_STEP works out to (255 * 0.2).toInt() = 51, and FADE_STEP to (255 * 0.03).toInt() = 7,
     * since 7.65 is truncated.
     */
    private val MAX_ALPHA = 0xFF
    private val MIN_ALPHA = 100
    private val ALPHA_STEP = (MAX_ALPHA * 0.2).toInt()
    private val FADE_STEP = (MAX_ALPHA * 0.03).toInt()
    /**
     * Counts the cloud loads currently running, and is checked against loadLimit in the same way
     * as activeMapLoads.
     */
    private var pendingCloudLoads = 0
    private val pendingClouds = ArrayList<Cloud>()
    /**
     * The number of clouds still expected. It is lowered for failed loads and for removed clouds,
     * and onCloudBitmapReady finishes loading when it equals clouds.size.
     */
    private var cloudTotal = 0
    private val cloudBitmaps = HashMap<String, Bitmap>()

    var guideRect: Rect? = null
        private set

    /**
     * Image-coordinate centre of the focused piece. animateToTown sets it in guide mode.
     */
    var guidePointF: PointF? = null
        private set

    private var animListener: SubsamplingScaleImageView.OnAnimationEventListener? = null

    // Animation
    private var animFrame = 1
    private var animating = false
    private var animator: ValueAnimator? = null

    /**
     * Each tick adds offsetStep map units of cloud drift and TICK_DELAY ms to elapsedTime. The
     * loop stops once elapsedTime passes FADE_START_TIME, which takes 11 ticks (50 up to 550) and
     * gives a drift of 22.
     */
    private val offsetStep = 2
    private val FADE_START_TIME = 500
    private val TICK_DELAY = 50
    private var elapsedTime = 0
    private var cloudOffset = 0
    private var fadingOut = false
    /**
     * -1 marks a fade that has not started, so the first fading tick starts from MAX_ALPHA. With
     * FADE_STEP 7, the 11 ticks go 255, 248, … down to 185 before updateTick removes the clouds.
     */
    private var fadeAlpha = -1

    init {
        // Gestures are set up first. Any cached combined image from an earlier session is then
        // shown at once, before setMaps loads anything.
        initGestures(context)
        loadCachedBitmap()?.let { bitmap ->
            setImage(ImageSource.bitmap(bitmap))
        }
        initPaints()
    }

    private fun initPaints() {
        cloudPaint = Paint().apply { isAntiAlias = true }
        animPaint = Paint().apply { isAntiAlias = true }
        clouds = ArrayList()
        baseAlpha = MAX_ALPHA
    }

    /**
     * Resets the tick state like selectTown does, but with a custom duration. It does not start
     * the tick loop and does not clear ids that contain "EL+".
     */
    fun selectTownAnimated(uuid: String, time: Long = 500) {
        focusUuid = uuid
        elapsedTime = 0
        cloudOffset = 0
        fadingOut = false
        animateToTown(time)
    }

    fun disableGuide() {
        guideMode = false
    }

    /**
     * Changes alpha only while fading out. It steps down by FADE_STEP and is clamped at 0.
     */
    private fun updateFadeAlpha() {
        if (fadingOut) {
            fadeAlpha = if (fadeAlpha == -1) MAX_ALPHA else fadeAlpha - FADE_STEP
            if (fadeAlpha < 0) fadeAlpha = 0
        }
    }

    private fun tickAnimation() {
        // Each tick advances time and drift, updates the fade, and then redraws so drawClouds can
        // pick up the new offset and alpha.
        elapsedTime += TICK_DELAY
        cloudOffset += offsetStep
        updateFadeAlpha()
        // With no focus the ticks end at once: updateTick stops only past FADE_START_TIME.
        if (TextUtils.isEmpty(focusUuid)) {
            elapsedTime = FADE_START_TIME + TICK_DELAY
        }
        invalidate()
    }

    /**
     * Scans the static maps from last to first and takes the first clickable piece of the focused
     * townlet. For example, mapx 100, margin 75, width 40 and mapScale 2 give centerX = (100 + 75
     * + 20) * 2 = 390.
     */
    private fun animateToTown(time: Long) {
        if (focusUuid.isEmpty()) return
        var mCenterx = 0f
        var mCenterY = 0f
        maps?.let { mapsList ->
            for (i in mapsList.size - 1 downTo 0) {
                val map = mapsList[i]
                if (map.clickable && map.townletUuid == focusUuid) {
                    val mapImage = mapImages[map.uuid]
                    // If that piece has no loaded image, centerX and centerY keep their previous
                    // values, and the break below stops the search from trying another piece of
                    // the same townlet.
                    if (mapImage != null) {
                        mCenterx = mapImage.map.width / 2f
                        mCenterY = mapImage.map.height / 2f
                        centerX = (mapImage.map.mapx + mapOffset + mCenterx) * mapScale
                        centerY = (mapImage.map.mapy + mapOffset + mCenterY) * mapScale
                    }
                    break
                }
            }
        }
        // The null-checked chain skips the animation whenever animateCenter returns null.
        animateCenter(PointF(centerX, centerY))?.withDuration(time)?.withOnAnimationEventListener(animListener)?.start()

        if (guideMode) {
            guidePointF = PointF(centerX, centerY)
            if (guideMode && mCenterx != 0f) {
                // mCenterx stays 0 when no loaded piece matched, and in that case guideRect is
                // left as it was.
                guideRect = Rect((mCenterx * mapScale).toInt(), (mCenterY * mapScale).toInt(),
                    (mCenterx * mapScale).toInt(), (mCenterY * mapScale).toInt())
            }
        }
    }

    /**
     * Runs on an io thread through loadMapImages. It builds a fresh oldHeight × oldWidth grid of
     * cells at (column, row). Animated pieces are filled first, then clickable static pieces, both
     * from last to first, and each is passed its index in its own list.
     */
    private fun buildUnits(): Array<Array<DrawingMapUnit>>? {
        maps?.let { mapsList ->
            ensureDrawer()
            val rowCount = oldHeight
            val colCount = oldWidth
            units = Array(rowCount) { row ->
                Array(colCount) { col ->
                    DrawingMapUnit(col.toShort(), row.toShort())
                }
            }
            animMaps?.let { am ->
                for (i in am.size - 1 downTo 0) {
                    fillUnits(am[i], i, true)
                }
            }
            for (i in mapsList.size - 1 downTo 0) {
                if (mapsList[i].clickable) {
                    fillUnits(mapsList[i], i, false)
                }
            }
        }
        return units
    }

    private fun handleTap(x: Int, y: Int) {
        // x and y are image coordinates. Subtracting the scaled margin and dividing by mapScale
        // gives a grid cell. For example, x 390 with margin 75 and scale 2 gives xValue 240 and
        // tapX 120.
        val xValue = x - (mapXY * mapScale).toInt()
        val yValue = y - (mapXY * mapScale).toInt()
        val tapX = (xValue / mapScale).toInt()
        val tapY = (yValue / mapScale).toInt()

        units?.let { array ->
            if (array.isNotEmpty() && array[0].isNotEmpty() && tapY >= 0 && tapY <= array.size - 1 && tapX >= 0 && tapX <= array[0].size - 1) {
                val unit = array[tapY][tapX]
                if (unit.uuidIndex.toInt() == -1) {
                    selectTown("")
                    drawClickListener?.onDrawClick(null, "")
                    return
                }
                // isAnim says whether uuidIndex points into animMaps or into maps.
                val list = if (unit.isAnim) animMaps else maps
                val townletUuid = list!![unit.uuidIndex.toInt()].townletUuid
                selectTown(townletUuid)
                drawClickListener?.onDrawClick(null, townletUuid)
                return
            }
        }

        // fallback: bounding box checks
        var hit = false
        maps?.let { m ->
            for (map in m) {
                val left = (map.mapx * mapScale).toInt()
                val right = ((map.mapx + map.width) * mapScale).toInt()
                val top = (map.mapy * mapScale).toInt()
                val bottom = ((map.mapy + map.height) * mapScale).toInt()
                if (left <= xValue && xValue <= right && top <= yValue && yValue <= bottom && map.clickable) {
                    selectTown(map.townletUuid)
                    drawClickListener?.onDrawClick(map)
                    hit = true
                    break
                }
            }
        }
        if (!hit) {
            animMaps?.let { am ->
                for (animMap in am) {
                    val left = (animMap.mapx * mapScale).toInt()
                    val right = ((animMap.mapx + animMap.width) * mapScale).toInt()
                    val top = (animMap.mapy * mapScale).toInt()
                    val bottom = ((animMap.mapy + animMap.height) * mapScale).toInt()
                    if (left <= xValue && xValue <= right && top <= yValue && yValue <= bottom && animMap.clickable) {
                        selectTown(animMap.townletUuid)
                        drawClickListener?.onDrawClick(animMap)
                        hit = true
                        break
                    }
                }
            }
        }
        if (!hit) {
            selectTown("")
            drawClickListener?.onDrawClick(null, "")
        }
    }

    /**
     * Fills a bitmap with the background colour only, plus the dialog colour in gray mode, and
     * writes it as a JPEG at quality 0 to the matching cache file. The pieces themselves are
     * painted over it on each frame by drawMapImages.
     */
    private fun createCacheBitmap(isGray: Boolean): Bitmap {
        var file: File
        val bitmap = if (isGray) {
            val bmp = createPreviewBitmap(isGray)
            file = drawGuideCacheFile
            val out = FileOutputStream(file)
            bmp.compress(Bitmap.CompressFormat.JPEG, 0, out)
            out.flush()
            out.close()
            bmp
        } else {
            val bmp = createPreviewBitmap(isGray)
            file = drawCacheFile
            val out = FileOutputStream(file)
            bmp.compress(Bitmap.CompressFormat.JPEG, 0, out)
            out.flush()
            out.close()
            bmp
        }
        return bitmap
    }

    /**
     * Schedules itself every TICK_DELAY ms until elapsedTime passes FADE_START_TIME. If a fade was
     * running, it then deletes the locked townlet's clouds, notifies the listener and resets the
     * lock to "".
     */
    private fun updateTick() {
        if (elapsedTime > FADE_START_TIME) {
            if (fadingOut) {
                fadingOut = false
                drawClickListener?.onCloudsRemoved(townletLockUuid)
                clouds?.let { list ->
                    val copy = ArrayList<Cloud>()
                    copy.addAll(list)
                    for (i in copy.indices) {
                        if (copy[i].townletUuid == townletLockUuid) {
                            list.remove(copy[i])
                            cloudTotal--
                        }
                    }
                    copy.clear()
                }
                invalidate()
                townletLockUuid = ""
            }
            return
        }
        // The first call ticks straight away, so the first frame changes without a 50 ms wait and
        // elapsedTime becomes non-zero, which removeTownClouds checks.
        if (elapsedTime == 0) {
            tickAnimation()
        }
        postDelayed({
            tickAnimation()
            updateTick()
        }, TICK_DELAY.toLong())
    }

    /**
     * With baseAlpha 255 this returns 204, and it never returns less than MIN_ALPHA (100).
     */
    private fun getDefaultAlpha(): Int {
        var a = baseAlpha - ALPHA_STEP
        if (a < MIN_ALPHA) a = MIN_ALPHA
        return a
    }

    /**
     * Each access renders a new bitmap with jsUuid left in colour and rewrites the guide cache
     * file as PNG.
     */
    private val guideMapBitmap: Bitmap
        get() {
            val bitmap = renderMapBitmap(true, jsUuid)
            val out = FileOutputStream(drawGuideCacheFile)
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, out)
            out.flush()
            out.close()
            return bitmap
        }

    /**
     * Each access renders a new colour bitmap and rewrites the colour cache file as PNG.
     */
    private val mapBitmap: Bitmap
        get() {
            val bitmap = renderMapBitmap()
            val out = FileOutputStream(drawCacheFile)
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, out)
            out.flush()
            out.close()
            return bitmap
        }

    /**
     * The subscriber ignores what is emitted. The useful effect is that buildUnits stores the grid
     * in units, and until that happens handleTap uses the bounding-box search.
     */
    private fun loadMapImages() {
        Observable.create { emitter: ObservableEmitter<Array<Array<DrawingMapUnit>>> ->
            val u = buildUnits()
            if (u != null) {
                emitter.onNext(u)
            }
            emitter.onComplete()
        }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ }, { it.printStackTrace() })
    }

    private fun initGestures(context: Context) {
        val gestureDetector = GestureDetector(context, GestureListener(context, this))
        val scaleDetector = ScaleGestureDetector(context, ScaleListener())
        // When the listener returns false, the view's own onTouchEvent still gets the event, so
        // panning and zooming keep working. In guide mode, returning true consumes every touch.
        setOnTouchListener { _, event ->
            if (guideMode) {
                // read-only mode: consume touches
                true
            } else {
                // The scale detector's result is dropped. Only the gesture detector decides
                // whether the event is consumed.
                scaleDetector.onTouchEvent(event)
                gestureDetector.onTouchEvent(event)
            }
        }
    }

    /**
     * At most loadLimit loads start directly, and the rest wait in pendingMaps. activeMapLoads is
     * raised when a load starts and lowered by drainMapQueue.
     */
    private fun enqueueMap(map: DrawMap) {
        val uuid = map.uuid
        if (uuid == null || uuid.isBlank()) return
        if (activeMapLoads < loadLimit) {
            loadMapAsync(map)
        } else {
            queueMapLoad(map)
        }
    }

    /**
     * Loads synchronously and is called on io threads.
     */
    private fun loadMapBitmap(map: DrawMap): Bitmap? {
        return BitmapManagerProvider.getFromView(this).loadAssetSync(map.assets)
    }

    private fun loadAssetBitmap(assets: String): Bitmap? {
        return BitmapManagerProvider.getFromView(this).loadAssetSync(assets)
    }

    private fun queueMapLoad(map: DrawMap) {
        // Maps with a null uuid are not queued.
        map.uuid?.let { pendingMaps.add(map) }
    }

    private fun loadCloudBitmap(cloud: Cloud): Bitmap? {
        return BitmapManagerProvider.getFromView(this).loadAssetSync(cloud.assets)
    }

    private fun enqueueCloud(cloud: Cloud) {
        val assets = cloud.assets
        // Clouds with no asset path are skipped before they are counted as a load.
        if (assets == null || assets.isBlank()) return
        if (pendingCloudLoads < loadLimit) {
            loadCloudAsync(cloud)
        } else {
            queueCloud(cloud)
        }
    }

    private fun queueCloud(cloud: Cloud) {
        cloud.assets?.let { pendingClouds.add(cloud) }
    }

    /**
     * Decodes the piece's raw asset from the materials folder, reads its pixels, and recycles the
     * decoded bitmap before passing the pixels, the row width, the origin, the index and isAnim to
     * drawer.applyMatrix. This requires ensureDrawer to have run and units to be built, which
     * buildUnits does first.
     */
    private fun fillUnits(map: DrawMap?, index: Int, isAnim: Boolean) {
        if (map == null) return
        val drawBmp = map.assets?.let {
            ContextHelper.getContext(this).assets.open(AssetsUtil.materialsworksDes + map.assets).use { raw ->
                BitmapFactory.decodeStream(raw)
            }
        }

        drawBmp?.let {
            val pixels = SourceDrawHelper.getBitmapPixels(drawBmp)
            val width = drawBmp.width
            ContextHelper.recycle(drawBmp)
            drawer!!.applyMatrix(units!!, map.mapx, map.mapy, index, isAnim, pixels, width)
        }
    }

    private fun ensureDrawer() {
        if (drawer == null) {
            drawer = SourceDrawHelper(ArrayList())
        }
    }

    private fun loadMapAsync(map: DrawMap) {
        // Raised here, on the main thread, where enqueueMap checks it.
        activeMapLoads++
        Observable.create { emitter: ObservableEmitter<Bitmap> ->
            if (map.uuid == "A7E08AE0BA12D52CBB261291835CD899") {
                map.uuid
            }
            val b = loadMapBitmap(map)
            if (b != null) {
                if (guideMode) {
                    map.gBitmap = toGrayscale(b.copy(Bitmap.Config.ARGB_8888, false))
                }
                emitter.onNext(b)
            }
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { bmp -> onMapBitmapLoaded(bmp, map) },
                { err ->
                    err.printStackTrace()
                    // onComplete follows a successful onNext as well. The containsKey check stops
                    // a map that loaded from also being counted as failed, so expectedMapCount
                    // drops only once per failed map.
                    if (!mapImages.containsKey(map.uuid)) onMapBitmapLoaded(null, map)
                    // Each finished load frees a slot and starts the next queued map, if any.
                    drainMapQueue(true)
                },
                {
                    // A map whose bitmap did not load is counted as done too.
                    if (!mapImages.containsKey(map.uuid)) onMapBitmapLoaded(null, map)
                    drainMapQueue(true)
                }
            )
    }

    private fun loadCloudAsync(cloud: Cloud) {
        // Raised here, on the main thread, where enqueueCloud checks it.
        pendingCloudLoads++
        Observable.create { emitter: ObservableEmitter<Bitmap> ->
            val b = loadCloudBitmap(cloud)
            if (b != null) {
                if (guideMode) {
                    val copy = b.copy(Bitmap.Config.ARGB_8888, false)
                    cloud.gBitmap = toGrayscale(copy)
                }
                emitter.onNext(b)
            }
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { bmp -> onCloudBitmapReady(bmp, cloud) },
                {
                    // Error and completion both report a cloud as failed only if it never reached
                    // clouds, so cloudTotal is lowered at most once for it.
                    if (clouds?.contains(cloud) != true) onCloudBitmapReady(null, cloud)
                    drainCloudQueue(true)
                },
                {
                    // A cloud whose bitmap did not load is counted as done too.
                    if (clouds?.contains(cloud) != true) onCloudBitmapReady(null, cloud)
                    drainCloudQueue(true)
                }
            )
    }

    private fun drainMapQueue(fromThread: Boolean) {
        // Decrements only when above zero, so the counter cannot go negative.
        if (fromThread && activeMapLoads > 0) activeMapLoads--
        if (pendingMaps.isEmpty()) return
        // Queued entries are taken from the end, so the most recently queued map loads next.
        val next = pendingMaps.removeAt(pendingMaps.size - 1)
        loadMapAsync(next)
    }

    private fun drainCloudQueue(fromThread: Boolean) {
        if (fromThread && pendingCloudLoads > 0) pendingCloudLoads--
        if (pendingClouds.isEmpty()) return
        val next = pendingClouds.removeAt(pendingClouds.size - 1)
        loadCloudAsync(next)
    }

    /**
     * The map's width and height are overwritten with the loaded bitmap's size. animateToTown and
     * the tap bounding boxes rely on these values. A null bitmap (the load failed) is no longer
     * waited for.
     */
    private fun onMapBitmapLoaded(bmp: Bitmap?, map: DrawMap) {
        if (map.uuid == "A7E08AE0BA12D52CBB261291835CD899") {
            map.uuid
        }
        if (bmp != null) {
            map.width = bmp.width
            map.height = bmp.height
            val mapImage = MapImage(bmp, map)
            mapImages[map.uuid!!] = mapImage
        } else {
            // A null expectedMapCount is left null, and then the combined image is never built.
            expectedMapCount = expectedMapCount?.minus(1)
        }

        val expected = expectedMapCount
        // The combined image is built once every static map has loaded or failed, or on every
        // load when expectedMapCount is 0.
        if (expected != null && (expected == 0 || expected == mapImages.size)) {
            // In guide mode the gray image is shown and the listener is told the guide map is
            // ready, and then the colour cache file is also rewritten for later use.
            if (guideMode) {
                guideTownletUuid = focusUuid
                setImage(ImageSource.bitmap(createCacheBitmap(true)))
                drawClickListener?.onGuideMapReady()
                createCacheBitmap(false)
            } else {
                setImage(ImageSource.bitmap(createCacheBitmap(false)))
            }
            // If clouds were queued, onCloudBitmapReady reports onMapLoaded once the last one
            // arrives. Otherwise it is reported here.
            if (!enqueueVisibleClouds()) {
                drawClickListener?.onMapLoaded()
            }
        }
    }

    private fun storeAnimBitmap(assets: String, bmp: Bitmap) {
        animBitmaps!![assets] = bmp
    }

    /**
     * Queues the clouds of pieces whose townlet is still locked, or every townlet's clouds in
     * guide mode, plus the clouds of pieces that have no townlet. Each cloud is tagged with its
     * piece's townlet and shifted by the margin. Returns whether any cloud was queued.
     */
    private fun enqueueVisibleClouds(): Boolean {
        clouds?.clear()
        clouds = ArrayList()
        cloudTotal = 0
        var any = false
        maps?.let { mapsList ->
            for (m in mapsList) {
                val t = m.townlet
                // This branch needs a townlet and the one below needs none, so a piece's clouds
                // are queued by at most one of them.
                if (t != null && (!t.hasUnlocked || guideMode)) {
                    for (cloud in m.cloud) {
                        cloudTotal++
                        cloud.townletUuid = m.townletUuid
                        cloud.mapx += mapOffset.toInt()
                        cloud.mapy += mapOffset.toInt()
                        enqueueCloud(cloud)
                        any = true
                    }
                }
                if (m.townlet == null && m.cloud.size > 0) {
                    for (cloud in m.cloud) {
                        cloudTotal++
                        cloud.townletUuid = m.townletUuid
                        cloud.mapx += mapOffset.toInt()
                        cloud.mapy += mapOffset.toInt()
                        enqueueCloud(cloud)
                        any = true
                    }
                }
            }
        }
        // With no clouds to wait for, loading finishes here and the frame animator starts.
        if (cloudTotal == 0) {
            invalidate()
            startAnimator()
            loading = false
        }
        return any
    }

    /**
     * A null bitmap (the load failed) drops the cloud from cloudTotal, so the others still finish
     * the loading.
     */
    private fun onCloudBitmapReady(bmp: Bitmap?, cloud: Cloud) {
        if (bmp != null) {
            cloud.bitmap = bmp
            clouds?.add(cloud)
        } else {
            cloudTotal--
        }
        // Loading finishes once every expected cloud, less any that failed, is in clouds.
        if (cloudTotal == clouds!!.size) {
            invalidate()
            drawClickListener?.onMapLoaded()
            startAnimator()
            loading = false
        }
    }

    private fun onAnimatorUpdate(it: ValueAnimator) {
        val value = it.animatedValue as Int
        // Redraws only when the frame index changes, not on every animator update.
        if (value != animFrame) {
            animFrame = value
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // The base image is drawn first. Animated pieces, static pieces and then clouds are
        // painted over it, in that order, so clouds end up on top.
        super.onDraw(canvas)
        if (!loading) {
            drawAnimations(canvas)
            drawMapImages(canvas)
            drawClouds(canvas)
        }
    }

    /**
     * Each animated piece draws its current frame, loaded synchronously on every draw. It is
     * placed at (mapx + margin) * mapScale in image coordinates, converted to view coordinates,
     * and sized by mapScale times the current zoom. For example, a 40 px frame at mapScale 2 and
     * zoom 0.5 is 40 view px wide.
     */
    private fun drawAnimations(canvas: Canvas?) {
        canvas?.let { c ->
            animMaps?.let { list ->
                for (m in list) {
                    m.animation?.let { frameList ->
                        val bitmap = loadAssetBitmap(frameList[animFrame - 1])
                        val drawScale = mapScale * scale
                        val src = PointF((m.mapx + mapOffset) * mapScale, (m.mapy + mapOffset) * mapScale)
                        val view = sourceToViewCoord(src.x, src.y)!!
                        val vX = view.x
                        val vY = view.y
                        val bW = bitmap!!.width * drawScale
                        val bH = bitmap.height * drawScale
                        val dest = RectF(0f, 0f, bW, bH)
                        dest.offset(vX, vY)
                        bitmapPaint.isFilterBitmap = true
                        bitmapPaint.flags = 0
                        c.drawFilter = PaintFlagsDrawFilter(0, 0)
                        c.drawBitmap(bitmap, null, dest, animPaint)
                        if (guideMode) {
                            // In guide mode every animated piece gets its gray frame, looked up by
                            // the same asset path that loadAnimations stored it under, with no
                            // check on the townlet.
                            val gbmp = animBitmaps?.get(frameList[animFrame - 1])
                            if (gbmp != null) {
                                grayPaint.alpha = 100
                                c.drawBitmap(gbmp, null, dest, grayPaint)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clouds of the focused townlet are shifted by cloudOffset, mirrored for left-facing clouds,
     * and drawn at the fade alpha or 204. All other clouds are drawn at baseAlpha. The position
     * comes from pointF, not from mapx and mapy.
     */
    private fun drawClouds(canvas: Canvas) {
        cloudPaint?.alpha = baseAlpha
        clouds?.let { list ->
            for (cloud in list) {
                // The alpha is set again for each cloud because every cloud shares cloudPaint.
                var offset = 0
                if (cloud.townletUuid == focusUuid && cloudOffset != 0) {
                    offset = cloudOffset
                    if (fadingOut) {
                        cloudPaint?.alpha = fadeAlpha
                    } else {
                        cloudPaint?.alpha = getDefaultAlpha()
                    }
                } else {
                    cloudPaint?.alpha = baseAlpha
                }
                if (cloud.directionLeft) offset = -offset
                val drawScale = mapScale * scale
                // The drift is added in map units before scaling. For example, an offset of 22 at
                // mapScale 2 moves the cloud 44 image px.
                val src = PointF((cloud.pointF!!.x + offset) * mapScale, cloud.pointF!!.y * mapScale)
                val view = sourceToViewCoord(src.x, src.y)!!
                val vX = view.x
                val vY = view.y
                val bW = cloud.bitmap!!.width * drawScale
                val bH = cloud.bitmap!!.height * drawScale
                val dest = RectF(0f, 0f, bW, bH)
                dest.offset(vX, vY)
                bitmapPaint.isFilterBitmap = true
                bitmapPaint.flags = 0
                canvas.drawFilter = PaintFlagsDrawFilter(0, 0)
                canvas.drawBitmap(cloud.bitmap!!, null, dest, cloudPaint)
                if (guideMode && !TextUtils.isEmpty(guideTownletUuid) && cloud.townletUuid != guideTownletUuid) {
                    cloud.gBitmap?.let { gbmp ->
                        grayPaint.alpha = 100
                        canvas.drawBitmap(gbmp, null, dest, grayPaint)
                    }
                }
            }
        }
    }

    private fun drawMapImages(canvas: Canvas) {
        maps?.let { mapsList ->
            if (mapImages.size > 0) {
                // Walking from last to first draws the first list entries last, so they appear on
                // top.
                for (i in mapsList.size - 1 downTo 0) {
                    val mapImage = mapImages[mapsList[i].uuid]
                    if (mapImage != null) {
                        val bitmap = mapImage.bitmap
                        val drawScale = mapScale * scale
                        val src = PointF((mapImage.map.mapx + mapOffset) * mapScale, (mapImage.map.mapy + mapOffset) * mapScale)
                        val view = sourceToViewCoord(src.x, src.y)!!
                        val vX = view.x
                        val vY = view.y
                        val bW = bitmap!!.width * drawScale
                        val bH = bitmap.height * drawScale
                        val dest = RectF(0f, 0f, bW, bH)
                        dest.offset(vX, vY)
                        bitmapPaint.isFilterBitmap = true
                        bitmapPaint.flags = 0
                        canvas.drawFilter = PaintFlagsDrawFilter(0, 0)
                        canvas.drawBitmap(bitmap, null, dest, bitmapPaint)
                        if (guideMode && !TextUtils.isEmpty(guideTownletUuid) && mapImage.map.townletUuid != guideTownletUuid) {
                            mapImage.map.gBitmap?.let { gbmp ->
                                grayPaint.alpha = 100
                                canvas.drawBitmap(gbmp, null, dest, grayPaint)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets mapOffset to 75 as a side effect, and all later drawing and tapping use that margin.
     * The size grows by 150 * mapScale, for example 1000 wide at scale 2 becomes 1300. RGB_565
     * stores no alpha.
     */
    private fun createPreviewBitmap(isGray: Boolean): Bitmap {
        var previewW = width.toFloat()
        var previewH = height.toFloat()
        previewW += mapScale * 150f
        previewH += mapScale * 150f
        mapOffset = 75f
        val bitmap = Bitmap.createBitmap(previewW.toInt(), previewH.toInt(), Bitmap.Config.RGB_565)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        val canvas = Canvas(bitmap)
        canvas.drawColor(bgColor)
        if (isGray) {
            canvas.drawColor(resources.getColor(R.color.activity_dialog_bg))
        }
        return bitmap
    }

    private fun toGrayscale(bitmap: Bitmap): Bitmap {
        return BitmapUtil.getBlackBitmap(bitmap)
    }

    /**
     * Same size and margin rule as createPreviewBitmap, but in ARGB_8888 and with the loaded
     * pieces drawn in.
     */
    private fun renderMapBitmap(isGray: Boolean = false, uuid: String = ""): Bitmap {
        var previewW = width.toFloat()
        var previewH = height.toFloat()
        previewW += mapScale * 150f
        previewH += mapScale * 150f
        mapOffset = 75f
        val bitmap = Bitmap.createBitmap(previewW.toInt(), previewH.toInt(), Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        val canvas = Canvas(bitmap)
        if (isGray) {
            drawGrayMaps(canvas, uuid)
        } else {
            drawMaps(canvas)
        }
        return bitmap
    }

    private fun drawMaps(canvas: Canvas) {
        maps?.let { mapsList ->
            if (mapImages.size > 0) {
                for (i in mapsList.size - 1 downTo 0) {
                    val mapImage = mapImages[mapsList[i].uuid]
                    if (mapImage != null) {
                        val bitmap = mapImage.bitmap
                        val mapX = mapImage.map.mapx + mapOffset
                        val mapY = mapImage.map.mapy + mapOffset
                        BitmapUtil.drawCancas(canvas, bitmap!!, mapScale, mapX, mapY, bitmapPaint)
                    }
                }
            }
        }
    }

    /**
     * Every piece is drawn in colour. Pieces outside the uuid townlet then get their gray copy at
     * alpha 100 on top, or the colour bitmap again if no gray copy exists.
     */
    private fun drawGrayMaps(canvas: Canvas, uuid: String) {
        maps?.let { mapsList ->
            for (i in mapsList.size - 1 downTo 0) {
                val mapImage = mapImages[mapsList[i].uuid]
                if (mapImage != null) {
                    var grayBitmap = mapImage.map.gBitmap
                    if (grayBitmap == null) grayBitmap = mapImage.bitmap
                    val mapX = mapImage.map.mapx + mapOffset
                    val mapY = mapImage.map.mapy + mapOffset
                    BitmapUtil.drawCancas(canvas, mapImage.bitmap!!, mapScale, mapX, mapY, bitmapPaint)
                    if (uuid != mapsList[i].townletUuid) {
                        grayPaint.alpha = 100
                        BitmapUtil.drawCancas(canvas, grayBitmap!!, mapScale, mapX, mapY, grayPaint)
                    }
                }
            }
        }
    }

    /**
     * Frees the grid and all loaded map, cloud and animation bitmaps, unless keepCache is set.
     */
    fun recycleAll() {
        dirty = true
        if (keepCache) return
        units = null
        recycleMapImages()
        recycleClouds()
        recycleAnimBitmaps()
    }

    private fun recycleMapImages() {
        if (mapImages.size > 0) {
            for (value in mapImages.values) {
                value.bitmap?.let { ContextHelper.recycle(it) }
            }
            mapImages.clear()
        }
    }

    private fun recycleClouds() {
        clouds?.let { list ->
            for (cloud in list) {
                cloud.bitmap?.let { ContextHelper.recycle(it) }
                cloud.gBitmap?.let { ContextHelper.recycle(it) }
                cloud.bitmap = null
                cloud.gBitmap = null
            }
        }
        clouds?.clear()
    }

    private fun recycleAnimBitmaps() {
        animMaps?.clear()
        // The animated pieces' gray frame bitmaps are recycled before the map that holds them is
        // cleared.
        if (animBitmaps != null && animBitmaps!!.size > 0) {
            for (value in animBitmaps!!.values) {
                ContextHelper.recycle(value)
            }
        }
        animBitmaps?.clear()
    }

    fun setOnDrawClickListener(callback: AlertFragmentHost) {
        drawClickListener = callback
    }

    fun setOnAnimListener(listener: SubsamplingScaleImageView.OnAnimationEventListener?) {
        animListener = listener
    }

    fun setTownletLock(townletUuid: String) {
        townletLockUuid = townletUuid
    }

    fun loadCachedBitmap(): Bitmap? {
        // Returns null when no cache file exists yet.
        val cacheFile = if (drawCacheFile.exists()) drawCacheFile else null
        if (cacheFile != null && cacheFile.exists()) {
            return BitmapFactory.decodeFile(cacheFile.absolutePath)
        }
        return null
    }

    /**
     * Recycles the gray copies of maps, clouds and animation frames, restarts the frame animator,
     * and shows the cached combined image again if one exists.
     */
    fun releaseCaches() {
        maps?.let { ms ->
            for (m in ms) {
                m.gBitmap?.let { ContextHelper.recycle(it) }
                m.gBitmap = null
            }
        }
        clouds?.let { list ->
            for (c in list) {
                c.gBitmap?.let { ContextHelper.recycle(it) }
                c.gBitmap = null
            }
        }
        animBitmaps?.let { ab ->
            if (ab.size > 0) {
                for (bmp in ab.values) {
                    ContextHelper.recycle(bmp)
                }
            }
        }
        startAnimator()
        loadCachedBitmap()?.let { bitmap ->
            setDrawingCacheEnabled(true)
            val drawingCache = getDrawingCache()
            if (drawingCache != null) {
                ContextHelper.recycle(drawingCache)
            }
            setDrawingCacheEnabled(false)
            setImage(ImageSource.bitmap(bitmap))
        }
    }

    fun selectTown(uuid: String) {
        // Any id containing "EL+" clears the focus. The tick state is then reset, the view
        // recenters over 500 ms, and the drift loop starts.
        focusUuid = if (uuid.indexOf("EL+") != -1) "" else uuid
        elapsedTime = 0
        cloudOffset = 0
        fadingOut = false
        animateToTown(500)
        updateTick()
    }

    /**
     * Sorts each animated piece's frame list. In guide mode it also loads every frame on an io
     * thread and stores a grayscale copy keyed by its asset path for drawAnimations.
     */
    fun loadAnimations() {
        animMaps?.let { am ->
            for (m in am) {
                if (m.animation != null) {
                    BitmapUtil.getSortDatasByAnim(m.animation!!)
                }
                if (guideMode) {
                    m.animation?.let { anim ->
                        for (assets in anim) {
                            Observable.create { emitter: ObservableEmitter<Bitmap> ->
                                val b = loadAssetBitmap(assets)
                                if (b != null) {
                                    val copy = b.copy(Bitmap.Config.ARGB_8888, false)
                                    emitter.onNext(toGrayscale(copy))
                                }
                                emitter.onComplete()
                            }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    { bmp -> storeAnimBitmap(assets, bmp) },
                                    { drainMapQueue(true) },
                                    { drainMapQueue(true) }
                                )
                        }
                    }
                }
            }
        }
    }

    fun setMaps(
        maps: List<DrawMap>,
        scale: Float,
        oldWidth: Int,
        oldHeight: Int,
        width: Int,
        height: Int,
        uuid: String,
        jsUuid: String,
        hasGuide: Boolean,
        bgColor: Int
    ) {
        // Old bitmaps are recycled before the new layout replaces the fields that every later load
        // and draw reads.
        loading = true
        recycleMapImages()
        recycleClouds()
        recycleAnimBitmaps()
        this.guideMode = hasGuide
        this.bgColor = bgColor
        this.focusUuid = uuid
        this.jsUuid = jsUuid
        this.width = width
        this.height = height
        this.oldWidth = oldWidth
        this.oldHeight = oldHeight
        dirty = false
        mapScale = scale
        this.maps?.clear()
        this.maps = ArrayList()
        animMaps = ArrayList()

        maps.forEach { map ->
            if (map.animation != null && map.animation!!.size > 0) {
                animMaps?.add(map)
            } else {
                this.maps?.add(map)
            }
        }

        this.maps?.let { BitmapUtil.getSortDatasByMaps(it) }
        animMaps?.let { BitmapUtil.getSortDatasByMaps(it) }

        // The expected count is set before any load is queued. Completions arrive later on the
        // main thread, so each one compares against the full count.
        this.maps?.let { expectedMapCount = it.size }
        this.maps?.let { for (m in it) enqueueMap(m) }

        loadAnimations()
        loadMapImages()
    }

    fun startAnimator() {
        // Runs only when animated pieces exist and the animator is not already running. It repeats
        // the frame sequence without end every 1200 ms.
        if (animating) return
        if (animMaps != null && animMaps!!.size >= 1) {
            stopAnimator()
            animating = true
            if (animator == null || !animator!!.isStarted) {
                // ofInt truncates between keyframes, so over four 300 ms segments the frames show
                // as 1, 2, 3 and 4. The repeated 4 gives the last frame its own segment instead of
                // only the final instant.
                val va = ValueAnimator.ofInt(*ANIM_FRAMES)
                va.repeatMode = ValueAnimator.RESTART
                va.repeatCount = ValueAnimator.INFINITE
                va.addUpdateListener { a -> onAnimatorUpdate(a) }
                va.interpolator = LinearInterpolator()
                va.duration = 1200L
                animator = va
                va.start()
            }
        }
    }

    fun stopAnimator() {
        animating = false
        animator?.let {
            if (it.isStarted) {
                it.cancel()
            }
        }
    }

    /**
     * If the locked townlet is already focused, the view jumps to the stored centre in 1 ms.
     * Otherwise it focuses and animates to the townlet. Either way a fading tick loop then starts,
     * and when it ends updateTick removes the townlet's clouds.
     */
    fun unlockTown() {
        if (townletLockUuid != null) {
            if (townletLockUuid!!.isNotEmpty()) {
                if (focusUuid == townletLockUuid) {
                    animateCenter(PointF(centerX, centerY))?.withDuration(1)?.start()
                } else {
                    focusUuid = townletLockUuid!!
                    animateToTown(500)
                }
            }
            elapsedTime = 0
            fadeAlpha = -1
            fadingOut = true
            updateTick()
        }
    }

    fun removeTownClouds(townletUuid: String) {
        // Ignored while a fade for the same townlet is running, because updateTick removes those
        // clouds and notifies the listener itself.
        if (elapsedTime != 0 && townletLockUuid == townletUuid) return
        clouds?.let { list ->
            val copy = ArrayList<Cloud>()
            copy.addAll(list)
            var removedAny = false
            for (i in copy.indices) {
                if (copy[i].townletUuid == townletUuid) {
                    list.remove(copy[i])
                    cloudTotal--
                    removedAny = true
                }
            }
            copy.clear()
            if (removedAny) {
                invalidate()
                drawClickListener?.onCloudsRemoved(townletUuid)
            }
        }
    }

    class GestureListener internal constructor(
        private val context: Context,
        private val view: LargeBitmapView
    ) : GestureDetector.SimpleOnGestureListener() {

        /**
         * Plays a sound and converts the tap from view to image coordinates for handleTap. The
         * conversion returns null before the image is ready, and then only a toast is shown.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            SoundPoolPlayerUtil.playOld(context, R.raw.sound_color)
            val point = view.viewToSourceCoord(e.x, e.y)
            if (point != null) {
                view.handleTap(point.x.toInt(), point.y.toInt())
            } else {
                toastOne("Single tap: map not ready")
            }
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Returning true consumes the double tap here.
            return true
        }
    }

    class ScaleListener internal constructor() : ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Only logs analytics. Returning false makes the detector skip onScale, so zooming is left
         * to the base view.
         */
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            doAnalytics.logEvent("\u5730\u56fe\u9875_\u7f29\u653e", null)
                .logEventFacebook("map_zoom", null)
            return false
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            return false
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
        }
    }

    companion object {
        // animation frame indices cycled by the animator
        private val ANIM_FRAMES = intArrayOf(1, 2, 3, 4, 4)
    }
}
