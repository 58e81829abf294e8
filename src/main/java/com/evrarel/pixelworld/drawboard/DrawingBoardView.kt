/*
 * setData turns the two bitmaps into a grid of DrawingUnit cells and a colour pool through
 * SourceDrawHelper, then fits the grid to the view. From then on cellSize, offsetX and offsetY are
 * the only mapping between screen and grid: onDraw, toCol, toRow, zoomTo, panBy and locateColor
 * read or change them, and clampOffsets reins them in after each change. A touch reaches paintCell
 * either once on a tap or along a line in strokeTo. paintCell asks the helper to paint, raises
 * right-colour counts and hands the cells to notifyPainted. Until setData runs, touches are
 * refused and nothing is drawn.
 */
package com.evrarel.pixelworld.drawboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.graphics.ColorUtils
import com.evrarel.pixelworld.bean.ColorPaint
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.color.data.ColorAnchor
import com.evrarel.pixelworld.color.data.ColorMod
import com.evrarel.pixelworld.color.data.ColorPath
import com.evrarel.pixelworld.color.data.DrawingUnit
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Colouring canvas: draws one cell per pixel of the work's picture, grey with its colour number
 * until painted, and paints through SourceDrawHelper on touch. One finger paints with the current
 * ColorMod (colour and magic brush along a drag; wand, bucket and gun on a tap); with no tool it
 * pans. Two fingers pan and pinch-zoom. The grid starts fitted and centred by ScaleUtil.
 */
class DrawingBoardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Called after every touch that painted cells; counts in getColorPool() are already updated.
     */
    interface OnPaintListener {
        /**
         * mod is the view's own colorMod instance, not a snapshot, and units holds only the cells
         * changed by this touch, which is never empty.
         */
        fun onPaint(mod: ColorMod, units: List<DrawingUnit>)
    }

    /**
     * This stays null until setData runs; paintCell and resetDrawing do nothing without it.
     */
    private var helper: SourceDrawHelper? = null
    /**
     * The grid is indexed [row][col], and the column count is always read from row 0.
     */
    private var units: Array<Array<DrawingUnit>>? = null
    /**
     * Entry i belongs to colour number i + 1. getColorPool hands out this same list, so callers
     * see every later count change.
     */
    private val colorPool = ArrayList<ColorPaint>()
    /**
     * One anchor is reused for every painted cell, and paintCell sets it before each helper call
     * that reads it.
     */
    private val anchor = ColorAnchor()
    private var paintListener: OnPaintListener? = null

    // Tool state; index is 1-based into the colour pool, as SourceDrawHelper expects.
    val colorMod = ColorMod(ColorMod.DrawingState.None.name)

    /**
     * Screen pixels per cell. It is 0 until the first fit, and onDraw and zoomTo stop while it is
     * not positive.
     */
    private var cellSize = 0f
    /**
     * The fitted size, which is also the smallest zoom allowed.
     */
    private var fitCellSize = 0f
    /**
     * Screen position of the grid's top-left corner: cell (col, row) starts at offsetX + col *
     * cellSize and offsetY + row * cellSize.
     */
    private var offsetX = 0f
    private var offsetY = 0f

    private val density = resources.displayMetrics.density
    // Numbers are drawn only on cells at least this big.
    private val minNumberCellPx = 16 * density
    /**
     * The largest zoom, unless the fitted size is already bigger.
     */
    private val maxCellPx = 64 * density

    private val cellPaint = Paint().apply { style = Paint.Style.FILL }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    /**
     * A value of -1 in both means no cell has been painted yet in this stroke.
     */
    private var lastCol = -1
    private var lastRow = -1
    /**
     * Set by a second finger and kept until the last finger lifts, so a gesture that ever had two
     * fingers neither paints a tap nor resumes single-finger tools.
     */
    private var multiTouch = false
    /**
     * How far, in pixels, a finger may drift between down and up and still count as a tap.
     */
    private val touchSlop = 10 * density

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The focus stays on the same grid point while the cell size scales.
            zoomTo(cellSize * detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    /**
     * Builds the cells from the picture and its grey copy (same size, one pixel a cell) and replays
     * the stored trail on them.
     */
    fun setData(originBitmap: Bitmap, grayBitmap: Bitmap, paths: List<ColorPath>) {
        // These lists are filled by rebuildUnits and then consumed by createColorPool.
        val colors = mutableListOf<Int>()
        val grays = mutableListOf<Int>()
        // The helper gets its own mutable copy of the trail.
        val drawHelper = SourceDrawHelper(paths.toMutableList())
        val grid = drawHelper.rebuildUnits(
            SourceDrawHelper.getBitmapPixels(originBitmap),
            SourceDrawHelper.getBitmapPixels(grayBitmap),
            originBitmap.width,
            colors,
            grays
        )
        colorPool.clear()
        colorPool.addAll(SourceDrawHelper.createColorPool(colors, grays))
        SourceDrawHelper.refreshColorCounts(colorPool, grid, false)
        helper = drawHelper
        units = grid
        // While the view is still unmeasured this returns early, and onSizeChanged fits the grid
        // later.
        fitToView()
        invalidate()
    }

    fun getColorPool(): ArrayList<ColorPaint> = colorPool

    fun getUnits(): Array<Array<DrawingUnit>>? = units

    fun setOnPaintListener(listener: OnPaintListener?) {
        paintListener = listener
    }

    /**
     * Selects a colour of the palette; position is ColorPoolAdapter's 0-based position.
     */
    fun selectColor(color: Int, position: Int) {
        colorMod.setStateColor(color, position + 1)
    }

    /**
     * Switches the tool; the selected colour is kept for a later switch back to Color.
     */
    fun setTool(state: ColorMod.DrawingState) {
        colorMod.type = state.name
    }

    /**
     * Zooms to and centres the first cell of the colour at the 0-based palette position that is
     * not yet right. Returns false when there is none.
     */
    fun locateColor(position: Int): Boolean {
        val grid = units ?: return false
        val index = position + 1
        for (row in grid.indices) {
            for (col in grid[row].indices) {
                val unit = grid[row][col]
                if (unit.hasColor && unit.index.toInt() == index && !unit.isRightColor) {
                    // This zooms in to at least twice the number threshold, capped by maxCellPx,
                    // and never zooms out. With density 2 and a fitted size of 10, max(10, 64) =
                    // 64 and min(128, 64) = 64, so a smaller cell size becomes 64 and numbers
                    // show.
                    cellSize = max(cellSize, min(maxCellPx, max(fitCellSize, minNumberCellPx * 2)))
                    // This centres the cell: width 1000, col 3 and size 64 give 500 - 3.5 * 64 =
                    // 276. clampOffsets may then shift the grid back from the edge.
                    offsetX = width / 2f - (col + 0.5f) * cellSize
                    offsetY = height / 2f - (row + 0.5f) * cellSize
                    clampOffsets()
                    invalidate()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Clears every painted cell and the trail.
     */
    fun resetDrawing() {
        val grid = units ?: return
        helper?.resetDrawing(grid)
        // Counts are recomputed from the cleared grid rather than adjusted.
        SourceDrawHelper.refreshColorCounts(colorPool, grid, false)
        invalidate()
    }

    fun isAllCompleted(): Boolean = SourceDrawHelper.isAllCompleted(colorPool)

    /**
     * The trail, 8 bytes a painted cell in paint order; null when nothing is painted.
     */
    fun getTrailBytes(): ByteArray? = helper?.getTrailBytes()

    /**
     * Writes the progress counts and the completed flag into the work.
     */
    fun updateWork(work: DrawWork) {
        SourceDrawHelper.updateWorkCounts(colorPool, work)
        work.drawCompleted = isAllCompleted()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitToView()
    }

    private fun fitToView() {
        val grid = units ?: return
        if (width == 0 || height == 0 || grid.isEmpty()) return
        val rows = grid.size
        val cols = grid[0].size
        // Whole pixels per cell when the grid fits that way, else a fractional fit.
        val intScale = ScaleUtil.calcIntScale(width, height, cols, rows)
        fitCellSize = if (intScale > 0) intScale.toFloat()
        else ScaleUtil.calcScaleIntDims(width.toFloat(), height.toFloat(), cols, rows)
        cellSize = fitCellSize
        // These are the offsets that centre the grid at this cell size.
        val point = ScaleUtil.centerPointF(width.toFloat(), height.toFloat(), cellSize, cols, rows)
        offsetX = point.x
        offsetY = point.y
    }

    private fun zoomTo(size: Float, focusX: Float, focusY: Float) {
        if (cellSize <= 0f) return
        // The upper bound is never below fitCellSize, because coerceIn throws when its minimum
        // exceeds its maximum, as it would for a grid fitted larger than maxCellPx.
        val newSize = size.coerceIn(fitCellSize, max(fitCellSize, maxCellPx))
        // This keeps the grid point under the focus fixed. With focus 500, offset 100 and size
        // going from 10 to 20, the new offset is 500 - 400 * 2 = -300. Then (500 + 300) / 20 = 40
        // cells is still under the focus, as (500 - 100) / 10 was.
        offsetX = focusX - (focusX - offsetX) * newSize / cellSize
        offsetY = focusY - (focusY - offsetY) * newSize / cellSize
        cellSize = newSize
        clampOffsets()
        invalidate()
    }

    private fun panBy(dx: Float, dy: Float) {
        offsetX += dx
        offsetY += dy
        clampOffsets()
        invalidate()
    }

    // A grid smaller than the view stays centred; a bigger one cannot leave a gap at its edges.
    private fun clampOffsets() {
        val grid = units ?: return
        if (grid.isEmpty()) return
        val boardW = grid[0].size * cellSize
        val boardH = grid.size * cellSize
        // For example, with width 1000 a board 1500 wide keeps offsetX within -500..0, and a board
        // 800 wide is pinned at 100.
        offsetX = if (boardW <= width) (width - boardW) / 2 else offsetX.coerceIn(width - boardW, 0f)
        offsetY = if (boardH <= height) (height - boardH) / 2 else offsetY.coerceIn(height - boardH, 0f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val grid = units ?: return
        val size = cellSize
        if (size <= 0f || grid.isEmpty()) return
        // Only visible cells are drawn: offsetX -130 and size 20 give a first column of floor(6.5)
        // = 6, and the last column is clamped to the grid.
        val firstCol = max(0, floor(-offsetX / size).toInt())
        val endCol = min(grid[0].size - 1, floor((width - offsetX) / size).toInt())
        val firstRow = max(0, floor(-offsetY / size).toInt())
        val endRow = min(grid.size - 1, floor((height - offsetY) / size).toInt())
        val showNumbers = size >= minNumberCellPx
        textPaint.textSize = size * 0.5f
        // ascent is negative, so this shifts the baseline down by half the text height to centre
        // the number in the cell.
        val textOffset = -(textPaint.descent() + textPaint.ascent()) / 2
        for (row in firstRow..endRow) {
            for (col in firstCol..endCol) {
                val unit = grid[row][col]
                // Cells without colour are never drawn, so the view's background shows through.
                if (!unit.hasColor) continue
                val left = offsetX + col * size
                val top = offsetY + row * size
                val fill = if (unit.isDrawed) unit.drawColor else unit.grayColor
                cellPaint.color = fill
                canvas.drawRect(left, top, left + size, top + size, cellPaint)
                if (showNumbers && !unit.isRightColor) {
                    // The number is dark on light fills and white on dark ones.
                    textPaint.color = if (ColorUtils.calculateLuminance(fill) > 0.5) Color.BLACK else Color.WHITE
                    canvas.drawText(unit.index.toString(), left + size / 2, top + size / 2 + textOffset, textPaint)
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false before setData leaves the touch unclaimed, so no later events of that
        // gesture arrive.
        if (!isEnabled || units == null) return false
        // Every event is fed to the detector, so a pinch is seen whichever branch below runs.
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                multiTouch = false
                downX = event.x
                downY = event.y
                lastX = event.x
                lastY = event.y
                lastCol = -1
                lastRow = -1
                // Stroke tools paint the cell under the finger at once.
                if (isStrokeTool()) strokeTo(event.x, event.y)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                multiTouch = true
                lastX = focusX(event)
                lastY = focusY(event)
            }
            // actionIndex is the finger that is leaving, so it is left out of the average.
            MotionEvent.ACTION_POINTER_UP -> {
                // The focus jumps when a finger lifts, so panning restarts from the remaining ones.
                lastX = focusX(event, event.actionIndex)
                lastY = focusY(event, event.actionIndex)
            }
            MotionEvent.ACTION_MOVE -> {
                if (multiTouch) {
                    val fx = focusX(event)
                    val fy = focusY(event)
                    // Two or more fingers only pan here; pinch zoom runs through scaleDetector.
                    panBy(fx - lastX, fy - lastY)
                    lastX = fx
                    lastY = fy
                } else if (isStrokeTool()) {
                    strokeTo(event.x, event.y)
                } else if (isTapTool()) {
                    // Tap tools only track the finger; nothing pans or paints until ACTION_UP.
                    lastX = event.x
                    lastY = event.y
                } else {
                    panBy(event.x - lastX, event.y - lastY)
                    lastX = event.x
                    lastY = event.y
                }
            }
            MotionEvent.ACTION_UP -> {
                // A tap paints only when the finger stayed within touchSlop of where it went down
                // and no second finger joined.
                if (!multiTouch && isTapTool() &&
                    abs(event.x - downX) <= touchSlop && abs(event.y - downY) <= touchSlop) {
                    val col = toCol(event.x)
                    val row = toRow(event.y)
                    notifyPainted(paintCell(col, row))
                }
                multiTouch = false
            }
            MotionEvent.ACTION_CANCEL -> multiTouch = false
        }
        return true
    }

    /**
     * Colour fill strokes only with a positive index, which selectColor sets.
     */
    private fun isStrokeTool(): Boolean = (colorMod.isColorFill() && colorMod.index > 0) || colorMod.isMagicBrush()

    private fun isTapTool(): Boolean = colorMod.isWand() || colorMod.isBucket() || colorMod.isBrush()

    /**
     * floor is used rather than truncation, so a point just left of or above the grid gives -1 and
     * is rejected by paintCell instead of landing on cell 0.
     */
    private fun toCol(x: Float): Int = floor((x - offsetX) / cellSize).toInt()

    private fun toRow(y: Float): Int = floor((y - offsetY) / cellSize).toInt()

    /**
     * This averages all pointers except skipIndex; with none left, it falls back to the first
     * pointer.
     */
    private fun focusX(event: MotionEvent, skipIndex: Int = -1): Float {
        var sum = 0f
        var count = 0
        for (i in 0 until event.pointerCount) {
            if (i == skipIndex) continue
            sum += event.getX(i)
            count++
        }
        return if (count == 0) event.x else sum / count
    }

    private fun focusY(event: MotionEvent, skipIndex: Int = -1): Float {
        var sum = 0f
        var count = 0
        for (i in 0 until event.pointerCount) {
            if (i == skipIndex) continue
            sum += event.getY(i)
            count++
        }
        return if (count == 0) event.y else sum / count
    }

    // Paints every cell on the line from the last painted cell to the one under (x, y), so a fast
    // drag leaves no gaps.
    private fun strokeTo(x: Float, y: Float) {
        val col = toCol(x)
        val row = toRow(y)
        // Moves within the same cell paint nothing more.
        if (col == lastCol && row == lastRow) return
        val painted = mutableListOf<DrawingUnit>()
        if (lastCol == -1 && lastRow == -1) {
            painted.addAll(paintCell(col, row))
        } else {
            // The line steps along the longer axis, and the start cell is left out because it was
            // already painted. From (2,3) to (6,5), steps is 4 and the cells are (3,4), (4,4),
            // (5,5) and (6,5), since roundToInt takes 0.5 up and 1.5 to 2.
            val steps = max(abs(col - lastCol), abs(row - lastRow))
            for (i in 1..steps) {
                val c = lastCol + ((col - lastCol) * i / steps.toFloat()).roundToInt()
                val r = lastRow + ((row - lastRow) * i / steps.toFloat()).roundToInt()
                painted.addAll(paintCell(c, r))
            }
        }
        lastCol = col
        lastRow = row
        notifyPainted(painted)
    }

    private fun paintCell(col: Int, row: Int): List<DrawingUnit> {
        val grid = units ?: return emptyList()
        val drawHelper = helper ?: return emptyList()
        // Out-of-grid cells, such as those from a stroke that ran off the edge, paint nothing.
        if (grid.isEmpty() || row !in grid.indices || col !in grid[0].indices) return emptyList()
        anchor.set(col, row)
        val unit = SourceDrawHelper.getUnitAt(grid, anchor) ?: return emptyList()
        if (!unit.hasColor) return emptyList()
        val painted = mutableListOf<DrawingUnit>()
        when {
            colorMod.isColorFill() -> {
                // Colour fill paints only where isPaintableAt allows, and the cell is added only
                // when paintAnchorUnit returns it.
                if (drawHelper.isPaintableAt(grid, anchor)) {
                    drawHelper.paintAnchorUnit(grid, colorMod.color, colorMod.index, anchor)?.let { painted.add(it) }
                }
            }
            colorMod.isMagicBrush() -> {
                if (drawHelper.paintWithColor(unit, colorPool)) painted.add(unit)
            }
            // Pixel gun: the patch around the cell, each in its right colour.
            colorMod.isBrush() -> drawHelper.paintNeighbors(grid, anchor, colorPool)?.let { painted.addAll(it) }
            // Bucket: the connected cells of the tapped cell's number.
            colorMod.isBucket() -> {
                val index = unit.index.toInt()
                // Numbers outside the pool, including 0, have no colour to fill with and are
                // skipped.
                if (index in 1..colorPool.size) {
                    drawHelper.floodFillFromAnchor(grid, colorPool[index - 1].color, index, anchor) { painted.add(it) }
                }
            }
            // Wand: every cell of the tapped cell's number.
            colorMod.isWand() -> grid.forEach { cells ->
                cells.forEach { if (it.index == unit.index && drawHelper.paintWithColor(it, colorPool)) painted.add(it) }
            }
        }
        // Only cells that ended up in the right colour raise their colour's count, so a wrong
        // colour-fill paint leaves the counts as they were.
        painted.forEach { if (it.isRightColor) SourceDrawHelper.increaseRightCount(colorPool, it) }
        return painted
    }

    private fun notifyPainted(painted: List<DrawingUnit>) {
        // An empty result neither redraws the view nor calls the listener.
        if (painted.isEmpty()) return
        invalidate()
        paintListener?.onPaint(colorMod, painted)
    }
}
