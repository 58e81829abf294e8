/*
 * Wires a paint-by-numbers board to a paged palette and a row of props. The board owns the colour
 * pool and its completion flags. The activity keeps the picked colour, the tool in hand and a copy
 * of the completion flags, and compares that copy after each paint to find colours that have just
 * finished. The counts spent on tools live in GameProps, which the bill dialog and bus events can
 * change. The dirty flag `changed` decides whether saveWork writes anything at all. A finished
 * work locks the palette and props, then saves and announces the result before the screen closes.
 */
package com.evrarel.pixelworld.ui.activity

import android.animation.Animator
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.ColorPoolAdapter
import app.binding.ActivityColorDrawBinding
import app.bitmap.BitmapCache
import app.draw.DrawPathTaskManager
import app.guide.FirstRunGuide
import app.help.HelpDialogFragment
import cache.DataCache
import com.cyroren.colour.utils.ImageProcessor
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.adapter.PropsAdapter
import com.evrarel.pixelworld.base.BaseNoTitleActivity
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.color.data.ColorMod
import com.evrarel.pixelworld.color.data.DrawingUnit
import com.evrarel.pixelworld.drawboard.DrawingBoardView
import com.evrarel.pixelworld.drawboard.SourceDrawHelper
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.firebase.FirestoreRepository
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.ui.dialog.PropsBillDialogFragment
import com.evrarel.pixelworld.ui.dialog.showBuyBindDialog
import com.evrarel.pixelworld.ui.widget.PagerGridLayoutManager
import com.evrarel.pixelworld.utils.AssetsUtil
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.RI
import com.google.firebase.firestore.SetOptions
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import helper.ContextHelper
import java.io.FileOutputStream

/**
 * Colours the work that the street left in DataCache by numbers: the palette picks a colour, the
 * props row picks a tool, the board paints. Progress is saved when the screen pauses and when the
 * work is finished.
 */
class ColorPaintImgActivity : BaseNoTitleActivity(), ColorPoolAdapter.ColorSelectListener,
    DrawingBoardView.OnPaintListener {

    companion object {
        // The palette pages hold two rows of this many colours.
        private const val COLOR_COLUMNS = 4
        // Ribbons run this long before the screen goes back to the street.
        private const val COMPLETE_DELAY = 3000L
    }

    lateinit var binding: ActivityColorDrawBinding

    /**
     * Stays null when onCreate gives up, and then onPaint and saveWork return at once.
     */
    private var work: DrawWork? = null
    /**
     * Needed for the Firestore document paths; when it is null, the progress is saved only on the
     * device.
     */
    private var townletUuid: String? = null
    private lateinit var colorAdapter: ColorPoolAdapter
    private lateinit var propsAdapter: PropsAdapter
    private lateinit var pageManager: PagerGridLayoutManager

    /**
     * A 0-based position in the board's colour pool; -1 means no colour is picked yet.
     */
    private var colorIndex = -1
    /**
     * Null means plain colouring. When it is not null, it is applied again after each colour
     * change made through selectColor.
     */
    private var toolState: ColorMod.DrawingState? = null
    /**
     * Kept up to date by PageChangeListener, so selectNextColor only scrolls when the target page
     * differs.
     */
    private var pageIndex = 0
    /**
     * One flag per pool entry, rebuilt on create and on reset, so onPaint only reports a colour
     * when its flag turns from false to true.
     */
    private var completedColors = BooleanArray(0)
    // The magic brush spends one use per stroke.
    private var strokeSpent = false
    /**
     * Set by every paint and by a reset, and cleared by saveWork before it writes.
     */
    private var changed = false
    /**
     * Once set, the adapters' enable lambdas return false and reset clicks are ignored.
     */
    private var completed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityColorDrawBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // When this returns true nothing below runs, so work stays null and onPause's save does
        // nothing.
        if (redirectToLaunchIfRestored(savedInstanceState)) return

        // The reader removes what it takes.
        val cache = DataCache.instance.getCache()
        // Both keys are removed even when the value has the wrong type, so a second visit cannot
        // reuse stale entries.
        val drawWork = cache.remove(RI.KEY_DRAW_CARD) as? DrawWork
        townletUuid = cache.remove(RI.KEY_TOWNLET_UUID) as? String
        val origin = drawWork?.let { loadWorkBitmap(it) }
        if (drawWork == null || origin == null) {
            finish()
            return
        }
        work = drawWork

        val trail = drawWork.drawPath
        // A missing or empty trail starts the board with no painted paths.
        val paths = if (trail != null && trail.isNotEmpty()) DrawWork.getColorPathsFromTrailStr(trail) else arrayListOf()
        binding.drawingBoardView.setData(origin, ImageProcessor.toGrayscale(origin), paths)
        binding.drawingBoardView.setOnPaintListener(this)
        binding.drawingBoardView.setOnTouchListener(::onBoardTouch)
        val pool = binding.drawingBoardView.getColorPool()
        // Must be built after setData, which fills the pool.
        completedColors = BooleanArray(pool.size) { pool[it].completed }

        // 2 rows by COLOR_COLUMNS gives 8 colours per page, and selectNextColor's page arithmetic
        // relies on this.
        pageManager = PagerGridLayoutManager(2, COLOR_COLUMNS, 1)
        pageManager.setPageListener(PageChangeListener(this))
        colorAdapter = ColorPoolAdapter(pool) { !completed }
        colorAdapter.setCallBack(this)
        binding.colorsList.layoutManager = pageManager
        binding.colorsList.adapter = colorAdapter

        propsAdapter = PropsAdapter({ !completed }, ::onPropClick)
        binding.propsList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.propsList.adapter = propsAdapter

        binding.btnBack.setOnClickListener { onBackClick() }
        binding.btnReset.setOnClickListener { onResetClick() }
        binding.btnHelp.setOnClickListener { onHelpClick() }

        // When nothing useful is found, selectColor drops any index outside the pool, and the
        // board is left without a picked colour.
        selectColor(SourceDrawHelper.findFirstUncompletedColorIndex(pool))
        showIntro(drawWork)
        if (FirstRunGuide.isAt(this, FirstRunGuide.STEP_COLOUR)) {
            binding.root.doOnLayout {
                FirstRunGuide.showColourGuide(this, binding.colorsList, binding.drawingBoardView, binding.propsList, binding.btnHelp)
            }
        }
    }

    /**
     * The picture from the assets, or the downloaded copy; one pixel is one cell.
     */
    private fun loadWorkBitmap(work: DrawWork): Bitmap? {
        // An assets path wins over the downloaded file. An undecodable image or any exception
        // gives null, and onCreate then finishes.
        return try {
            if (work.assets != null) {
                BitmapFactory.decodeStream(assets.open(AssetsUtil.materialsworksDes + work.assets))
            } else if (work.cacheFile.exists()) {
                BitmapFactory.decodeFile(work.cacheFile.absolutePath)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    // The work as the street shows it fades out over the board.
    private fun showIntro(work: DrawWork) {
        binding.ivDrawing.setImageBitmap(BitmapCache.getInstance().getWorkBitmap(work, !work.hasDrawCache, 0f))
        binding.ivDrawing.visibility = View.VISIBLE
        binding.drawBoardCover.visibility = View.VISIBLE
        // When the fade ends, the listener hides both the image and the board cover, and the board
        // becomes reachable.
        binding.ivDrawing.animate().alpha(0f).setDuration(500).setListener(HideViewsAnimatorListener(this))
    }

    fun setPageIndex(pageIndex: Int) {
        this.pageIndex = pageIndex
    }

    // Picks the colour at the 0-based palette position; a tool in hand stays in hand.
    private fun selectColor(index: Int) {
        val pool = binding.drawingBoardView.getColorPool()
        // An index outside the pool leaves the current selection and tool untouched.
        if (index !in pool.indices) return
        colorIndex = index
        binding.drawingBoardView.selectColor(pool[index].color, index)
        toolState?.let { binding.drawingBoardView.setTool(it) }
        colorAdapter.setSelectedIndex(index)
        colorAdapter.notifyDataSetChanged()
    }

    private fun takeTool(position: Int, state: ColorMod.DrawingState) {
        toolState = state
        binding.drawingBoardView.setTool(state)
        propsAdapter.selectedPosition = position
        propsAdapter.notifyDataSetChanged()
    }

    // Back to colouring with the picked colour, or to panning when no colour is picked.
    private fun putDownTool() {
        // Called before selectColor in onColorSelected so that toolState is already null and
        // selectColor does not apply the tool again.
        toolState = null
        propsAdapter.selectedPosition = -1
        propsAdapter.notifyDataSetChanged()
        val pool = binding.drawingBoardView.getColorPool()
        if (colorIndex in pool.indices) {
            binding.drawingBoardView.selectColor(pool[colorIndex].color, colorIndex)
        } else {
            binding.drawingBoardView.setTool(ColorMod.DrawingState.None)
        }
    }

    /**
     * Picking a colour always ends any tool, so the board returns to plain colouring with that
     * colour.
     */
    override fun onColorSelected(color: Int, index: Int) {
        putDownTool()
        selectColor(index)
    }

    /**
     * Only points the board at the colour's cells; the selected colour does not change.
     */
    override fun onColorLocated(color: Int, index: Int) {
        putDownTool()
        binding.drawingBoardView.locateColor(index)
    }

    /**
     * Any prop name that is not listed counts 0, which sends a tap on it to the bill dialog.
     */
    private fun propCount(prop: String): Int {
        return when (prop) {
            "PROPS_WAND" -> GameProps.wandCount
            "PROPS_MAGIC_BRUSH" -> GameProps.magicBrushCount
            "PROPS_BRUSH" -> GameProps.brushCount
            "PROPS_BUCKET" -> GameProps.bucketCount
            else -> 0
        }
    }

    private fun onPropClick(prop: String, position: Int) {
        SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
        // An empty prop opens the offer even when it is the tool already in hand.
        if (propCount(prop) <= 0) {
            showPropsBill(prop)
            return
        }
        // A second tap on the tool in hand puts it down.
        if (propsAdapter.selectedPosition == position) {
            putDownTool()
            return
        }
        // Any name not matched above becomes the bucket.
        val state = when (prop) {
            "PROPS_WAND" -> ColorMod.DrawingState.Wand
            "PROPS_MAGIC_BRUSH" -> ColorMod.DrawingState.MagicBrush
            "PROPS_BRUSH" -> ColorMod.DrawingState.Brush
            else -> ColorMod.DrawingState.Bucket
        }
        takeTool(position, state)
    }

    // The offer of a prop that has run out: an ad or a purchase; guests link an account first.
    private fun showPropsBill(prop: String) {
        // The first lambda refreshes the counts shown on the props row.
        val dialog = PropsBillDialogFragment.newInstance(prop, { propsAdapter.notifyDataSetChanged() }) {
            showBuyBindDialog(2, "", null, null, null)
        }
        dialog.showDialog(supportFragmentManager, "props_bill")
        dialog.logPageView()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onBoardTouch(view: View, event: MotionEvent): Boolean {
        // Checked only at the start of a gesture, so a tool is not put down in the middle of a
        // stroke.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            strokeSpent = false
            // A tool whose last use went in the previous stroke is put down before this one.
            val selected = propsAdapter.selectedPosition
            if (selected >= 0 && propCount(propsAdapter.propNames[selected]) <= 0) putDownTool()
        }
        // Returning false leaves the touch unconsumed, so the board still receives it.
        return false
    }

    /**
     * Called by the board after each paint. It marks the work dirty, stamps the first paint time,
     * spends the tool, finds newly finished colours, and then either finishes the work or moves on
     * from a finished colour.
     */
    override fun onPaint(mod: ColorMod, units: List<DrawingUnit>) {
        changed = true
        val drawWork = work ?: return
        if (drawWork.startTime == 0L) drawWork.startTime = System.currentTimeMillis()
        spendTool(mod)

        val pool = binding.drawingBoardView.getColorPool()
        var colorDone = false
        // Example: if a bucket fill finishes colour 3, completedColors[3] was false and
        // pool[3].completed is now true, so colorDone becomes true and the copy is brought up to
        // date.
        pool.forEachIndexed { i, paint ->
            if (paint.completed && !completedColors[i]) colorDone = true
            completedColors[i] = paint.completed
        }
        colorAdapter.notifyDataSetChanged()
        // Checked before the per-colour sound, so the last paint takes only the completion path.
        if (binding.drawingBoardView.isAllCompleted()) {
            onWorkCompleted(drawWork)
            return
        }
        if (colorDone) {
            SoundPoolPlayerUtil.playOld(this, R.raw.sound_color_complete)
            // Moves on only when the colour that just became complete is the picked one.
            if (colorIndex in pool.indices && pool[colorIndex].completed) selectNextColor()
        }
    }

    // One use of the tool in hand; a tapped tool that ran out is put down at once.
    private fun spendTool(mod: ColorMod) {
        // The wand, the bucket and the brush each spend one use per paint callback, and the tool
        // is put down as soon as its count reaches 0.
        when {
            mod.isWand() -> {
                GameProps.addOrSubtractWand(-1)
                SoundPoolPlayerUtil.playOld(this, R.raw.sound_wand)
            }
            mod.isBucket() -> {
                GameProps.addOrSubtractBucket(-1)
                SoundPoolPlayerUtil.playOld(this, R.raw.sound_bucket)
            }
            mod.isBrush() -> {
                GameProps.addOrSubtractBrush(-1)
                SoundPoolPlayerUtil.playOld(this, R.raw.sound_gun)
            }
            mod.isMagicBrush() -> {
                // strokeSpent is cleared at ACTION_DOWN, so many paints in one stroke spend only
                // one use.
                if (strokeSpent) return
                strokeSpent = true
                GameProps.addOrSubtractMagicBrush(-1)
                SoundPoolPlayerUtil.playOld(this, R.raw.sound_brush)
                propsAdapter.notifyDataSetChanged()
                // Returns before the run-out check, so an empty magic brush stays in hand until
                // the next ACTION_DOWN puts it down.
                return
            }
            else -> return
        }
        val selected = propsAdapter.selectedPosition
        if (selected >= 0 && propCount(propsAdapter.propNames[selected]) <= 0) {
            putDownTool()
        } else {
            propsAdapter.notifyDataSetChanged()
        }
    }

    // The first unfinished colour from the finished one's page on, shown by paging there.
    private fun selectNextColor() {
        val pool = binding.drawingBoardView.getColorPool()
        val next = SourceDrawHelper.findFillNextUncompleteColorIndex(pool, COLOR_COLUMNS, colorIndex)
        if (next < 0) return
        selectColor(next)
        // Example: with 8 colours per page, next = 9 is on page 9 / 8 = 1.
        val page = next / (COLOR_COLUMNS * 2)
        if (page != pageIndex) pageManager.smoothScrollToPageIndex(page)
    }

    private fun onWorkCompleted(drawWork: DrawWork) {
        // Set first so the palette and props lock before anything else runs.
        completed = true
        binding.drawingBoardView.isEnabled = false
        // `changed` is true here because onPaint set it, so the save always writes.
        saveWork()
        if (drawWork.isRewardElement) {
            drawWork.getCompletedReward()
            drawWork.saveDB()
            drawWork.notifyDrawShowReward()
        }
        drawWork.notifyDrawCompleted()
        SoundPoolPlayerUtil.playOld(this, R.raw.sound_color_complete)
        binding.ribbonView.reset()
        binding.ribbonView.start()
        // Returns to the street after COMPLETE_DELAY unless the screen is already closing.
        binding.root.postDelayed({ if (!isFinishing) finish() }, COMPLETE_DELAY)
    }

    private fun onResetClick() {
        if (completed) return
        SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
        binding.drawingBoardView.resetDrawing()
        changed = true
        val pool = binding.drawingBoardView.getColorPool()
        // Rebuilt after the board reset so the next paint compares against the cleared flags.
        completedColors = BooleanArray(pool.size) { pool[it].completed }
        putDownTool()
        selectColor(SourceDrawHelper.findFirstUncompletedColorIndex(pool))
        pageManager.scrollToPageIndex(0)
    }

    private fun onHelpClick() {
        SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
        val help = HelpDialogFragment()
        help.arguments = Bundle().apply { putBoolean("ARGS_ISHELP", true) }
        help.showHelp(supportFragmentManager, "help")
    }

    private fun onBackClick() {
        SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
        finish()
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("game-props-changed")])
    fun propsChanged(event: GameProps.GamePropsChangeEvent) {
        // Counts can change before onCreate builds the adapter, or after it returns early; this
        // check skips the refresh then.
        if (::propsAdapter.isInitialized) propsAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // Runs on each pause, so leaving for the bill dialog or another app keeps the progress.
        saveWork()
    }

    override fun onDestroy() {
        binding.ribbonView.stop()
        super.onDestroy()
    }

    /**
     * Keeps the progress: the trail in the local store, the counts, the progress PNG the street
     * shows, the street's event, and the trail and its count in Firestore for other devices.
     */
    private fun saveWork() {
        val drawWork = work ?: return
        // With no change since the last save nothing is written, which is why onWorkCompleted
        // relies on onPaint having set the flag.
        if (!changed) return
        changed = false
        val board = binding.drawingBoardView
        val bytes = board.getTrailBytes()
        drawWork.uploadDrawPath(bytes)
        board.updateWork(drawWork)
        // The trail takes 8 bytes per entry, so an 800-byte trail gives a count of 100.
        drawWork.localDrawedCount = (bytes?.size ?: 0) / 8
        drawWork.drawUpdateDate = System.currentTimeMillis()
        // completeTime is set only on the first save after the work is done, and later saves keep
        // it.
        if (drawWork.drawCompleted && drawWork.completeTime == 0L) drawWork.completeTime = drawWork.drawUpdateDate
        drawWork.saveDB()

        board.getUnits()?.let { units ->
            val progress = DrawPathTaskManager.instance.renderUnits(units)
            // PNG is lossless, so Bitmap.compress ignores the quality value 0; the rendered bitmap
            // is recycled right after it is written.
            FileOutputStream(drawWork.drawCacheFile).use { progress.compress(Bitmap.CompressFormat.PNG, 0, it) }
            ContextHelper.recycle(progress)
        }
        drawWork.notifyDrawChanged()

        // The cloud copy needs a signed-in user and both uuids. The merge writes only these fields
        // and keeps the rest of each document.
        val uid = AuthManager.instance.currentUserId ?: return
        val mapUuid = townletUuid ?: return
        val workUuid = drawWork.uuid ?: return
        FirestoreRepository.get().drawPathDocument(uid, mapUuid, workUuid)
            .set(mapOf("drawPath" to DrawWork.convertByteArrayToBlob(bytes ?: ByteArray(0))), SetOptions.merge())
        FirestoreRepository.get().elementDocument(uid, mapUuid, workUuid)
            .set(mapOf("drawedCount" to drawWork.localDrawedCount), SetOptions.merge())
    }

    /**
     * Passes palette page changes back to the activity so it knows the page on screen.
     */
    class PageChangeListener(activity: ColorPaintImgActivity) : PagerGridLayoutManager.PageListener {
        private val activity: ColorPaintImgActivity = activity
        override fun onPageSelected(pageIndex: Int) {
            activity.setPageIndex(pageIndex)
        }

        override fun onPageCountChanged(pageCount: Int) {}
    }

    /**
     * Hides the intro image and the board cover when the fade ends; the other callbacks do
     * nothing.
     */
    class HideViewsAnimatorListener(activity: ColorPaintImgActivity) :
        Animator.AnimatorListener {
        private val activity: ColorPaintImgActivity = activity
        override fun onAnimationStart(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {
            activity.binding.ivDrawing.visibility = View.GONE
            activity.binding.drawBoardCover.visibility = View.GONE
        }

        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
    }
}
