/*
 * Holds the coloring state of a pixel board as a list of paint paths, plus a separate list of
 * paths whose color matches the target color of their unit. Companion functions build the
 * DrawingUnit grid from original and gray pixel matrices, keep palette counts up to date and
 * choose which uncompleted palette entry to show next. Instance methods paint one unit, flood-fill
 * a region, paint a neighbourhood, or rebuild the grid by replaying the stored paths. Every paint
 * on a single unit goes through drawUnitAt, which updates the unit and then both path lists. Unit
 * palette indices are 1-based, so index n refers to entry n-1 of the palette.
 */
package com.evrarel.pixelworld.drawboard

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.util.Log
import android.util.SparseIntArray
import com.evrarel.pixelworld.bean.ColorPaint
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.color.data.ColorAnchor
import com.evrarel.pixelworld.color.data.ColorPath
import com.evrarel.pixelworld.color.data.DrawingMapUnit
import com.evrarel.pixelworld.color.data.DrawingUnit
import java.util.Stack
import kotlin.math.abs

/**
 * 涂色数据辅助类：维护涂色路径，并对绘制单元格执行涂色、统计等数据操作
 */
class SourceDrawHelper(
    private val paths: MutableList<ColorPath>
) {

    // 已经涂对颜色的路径
    private val rightPaths = mutableListOf<ColorPath>()
    // 当前绘制任务所有颜色单元格中：已经完成正确涂色的单元格
    fun getRightPaths(): MutableList<ColorPath> = rightPaths

    // 当前所有涂色路径
    fun getPaths(): MutableList<ColorPath> = paths

    // 四个方向的方向向量（上、下、左、右）
    companion object {
        /**
         * floodFill pushes (cx - dx, cy - dy), which reverses each vector, but the set is
         * symmetric, so all four neighbours are still visited.
         */
        private val DIRECTIONS = arrayOf(
            Point(0, -1), Point(0, 1),
            Point(-1, 0), Point(1, 0),
        )

        private const val TAG = "SourceDrawHelper"

        /**
         * Each screen shows screenColorCount*2 colors. The method returns the first uncompleted
         * entry found from the start of the current screen onward. If none exists, it falls back
         * to the first uncompleted entry anywhere, or -1. Example: screenColorCount 4 gives 8 per
         * screen, and currColorIndex 10 gives screen 1. Indices 0..7 are only recorded as a
         * fallback. If 8 is completed and 9 is not, the result is 9. screenColorCount must be
         * positive, otherwise the division throws.
         */
        fun findFillNextUncompleteColorIndex(colorPools: ArrayList<ColorPaint>, screenColorCount: Int, currColorIndex: Int) : Int {
            //每屏展示的颜色数
            val colorScreenCount = screenColorCount * 2
            var currScreen = currColorIndex / colorScreenCount

            Log.e(TAG, "findFillNextUncompleteColorIndex screenCount = $colorScreenCount currIndex = $currColorIndex")
            Log.e(TAG, "findFillNextUncompleteColorIndex currScreen = $currScreen")

            var fillNextUncompleteColorIndex =  -1
            var i = 0
            colorPools.forEach { colorPool ->
                if (!colorPool.completed && fillNextUncompleteColorIndex == -1) {
                    //记录第一个未完成的颜色下标
                    fillNextUncompleteColorIndex = i
                    Log.e(TAG, "findFillNextUncompleteColorIndex firstIndex = $i")
                }

                //记录当前最后一屏的下标
                val colorScreen = i / colorScreenCount
                // Once the walk passes the last entry of the current screen, the target screen
                // moves forward, so the search continues onto later screens instead of stopping.
                if(colorScreen > currScreen) {
                    currScreen = colorScreen
                }
                //当前屏中第一个未完成的颜色
                if(colorScreen == currScreen) {
                    if(!colorPool.completed) {
                        Log.e(TAG, "findFillNextUncompleteColorIndex nextIndex = $i")
                        return i
                    }
                }
                i ++
            }
            // Reached only when no uncompleted entry lies at or after the current screen. The
            // result is then the earliest uncompleted entry, or -1 when every entry is completed
            // or the pool is empty.
            return fillNextUncompleteColorIndex

        }

        fun findFirstUncompletedColorIndex(colorPools: ArrayList<ColorPaint>) : Int {

            colorPools.forEachIndexed { index, colorPaint ->
                if(!colorPaint.completed)
                    return index
            }
            return -1
        }

        /**
         * Searches forward from fromIndex and wraps to the front when nothing is found. Example:
         * size 5, fromIndex 3, entries 3 and 4 completed and entry 1 not gives 1 (or 0 if 0 is
         * also open). fromIndex must not be negative.
         */
        fun findUncompletedColorIndexFrom(colorPools: ArrayList<ColorPaint>, fromIndex: Int) : Int {
            if (fromIndex >= colorPools.size) return findFirstUncompletedColorIndex(colorPools)
            var index = -1
            for (i in fromIndex until colorPools.size) {
                if (!colorPools[i].completed) {
                    index = i
                    break
                }
            }
            if (index == -1) index = findFirstUncompletedColorIndex(colorPools)
            return index
        }

        /**
         * Returns the widest row length, or 0 for a null grid. Callers then index every row up to
         * this width, which assumes all rows are equally wide.
         */
        private fun maxColumnCount(units: Array<Array<DrawingUnit>>?): Int {
            var total = 0
            units?.forEach { row ->
                if (total < row.size) total = row.size
            }
            return total
        }

        private fun rowCount(units: Array<Array<DrawingUnit>>?): Int {
            return units?.size ?: 0
        }

        fun getBitmapPixels(bitmap: Bitmap): IntArray {
            val width = bitmap.width
            val height = bitmap.height
            val size = width * height
            val pixels = IntArray(size)
            // Copies pixels row by row as ARGB ints with stride equal to the width, so pixel (x,
            // y) sits at y*width + x.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            return pixels
        }

        // 由原色/灰度矩阵构建绘制单元数组，同时补充颜色池与灰度色池
        fun buildDrawingUnits(
            originMatrix: IntArray,
            grayMatrix: IntArray,
            columnCount: Int,
            colors: MutableList<Int>,
            grayPools: MutableList<Int>? = null,
            listener: ((DrawingUnit, Int, Int, Int) -> Unit)? = null
        ): Array<Array<DrawingUnit>> {
            // Both matrices must be row-major with length rowCount*columnCount and the same size.
            // That way the two loops below write every cell, and the unchecked cast at the end
            // finds no null.
            val rowCount = (originMatrix.size / columnCount)
            val units = Array(rowCount) {
                arrayOfNulls<DrawingUnit>(
                    columnCount
                )
            }
            // 先从中心下标向前扫描，再从中心之后向后扫描
            val middleIndex = (rowCount / 2) * columnCount + (columnCount / 2)
            // Scans from the centre cell back to index 0, then from centre+1 to the end. New
            // colors are appended in this order, so colors near the centre get lower palette
            // numbers. Example: 5 rows by 4 columns gives middleIndex 2*4+2 = 10. The first loop
            // covers 10..0, the second 11..19.
            for (i in middleIndex downTo 0) {
                val row = i / columnCount
                val col = i % columnCount
                val grayUnit = grayMatrix[i]
                val originUnit = originMatrix[i]
                // indexOf returns -1 when the color is missing, so index 0 means not yet in the
                // palette. White is always added, with white as its gray. Any other color is added
                // only when its gray value is nonzero; otherwise the unit keeps index 0.
                var index = colors.indexOf(originUnit) + 1
                if (originUnit == Color.WHITE && index <= 0) {
                    colors.add(originUnit)
                    grayPools?.add(originUnit)
                    index = colors.size
                } else if (grayUnit != 0 && index <= 0) {
                    colors.add(originUnit)
                    grayPools?.add(grayUnit)
                    index = colors.size
                }
                // White units store white as both the shown and the target color. Every other unit
                // shows its gray value.
                val drawingUnit = if (originUnit == Color.WHITE) {
                    DrawingUnit(col, row, originUnit, originUnit, index)
                } else {
                    DrawingUnit(col, row, grayUnit, originUnit, index)
                }
                units[row][col] = drawingUnit
                listener?.invoke(drawingUnit, col, row, originUnit)
            }
            // Same per-cell logic as the loop above, applied to the second half of the matrix.
            for (i in (middleIndex + 1) until grayMatrix.size) {
                val row = i / columnCount
                val col = i % columnCount
                val grayUnit = grayMatrix[i]
                val originUnit = originMatrix[i]
                var index = colors.indexOf(originUnit) + 1
                if (originUnit == Color.WHITE && index <= 0) {
                    colors.add(originUnit)
                    grayPools?.add(originUnit)
                    index = colors.size
                } else if (grayUnit != 0 && index <= 0) {
                    colors.add(originUnit)
                    grayPools?.add(grayUnit)
                    index = colors.size
                }
                val drawingUnit = if (originUnit == Color.WHITE) {
                    DrawingUnit(col, row, originUnit, originUnit, index)
                } else {
                    DrawingUnit(col, row, grayUnit, originUnit, index)
                }
                units[row][col] = drawingUnit
                listener?.invoke(drawingUnit, col, row, originUnit)
            }
            // Together the two loops visit every index from 0 to size-1, so each array slot has
            // been assigned before the cast.
            @Suppress("UNCHECKED_CAST")
            return units as Array<Array<DrawingUnit>>
        }

        /**
         * Sums right and total counts over all palette entries into the work totals. An empty pool
         * leaves the work unchanged.
         */
        fun updateWorkCounts(drawColorPool: ArrayList<ColorPaint>, drawWork: DrawWork) {
            if (drawColorPool.isEmpty()) return
            var rightCount = 0
            var allCount = 0
            drawColorPool.forEach { unit ->
                rightCount += unit.rightCount
                allCount += unit.count
            }
            drawWork.rightUnit = rightCount.toLong()
            drawWork.totalUnit = allCount.toLong()
        }

        /**
         * 修正某个笔刷颜色正确总数
         */
        fun increaseRightCount(drawColorPool: ArrayList<ColorPaint>, unit: DrawingUnit) {
            if (!unit.hasColor) return
            val colorCount = drawColorPool.size
            // unit.index is 1-based. Values outside 1..size are ignored, and the count rises only
            // when the drawn color equals the entry's color.
            if (unit.index < 1 || unit.index > colorCount) return
            val colorUnit = drawColorPool[unit.index - 1]
            if (colorUnit.color == unit.drawColor) colorUnit.rightCount ++
        }
        /**
         * 重新统计各笔刷颜色的单元格总数与正确总数
         */
        fun refreshColorCounts(drawColorPool: ArrayList<ColorPaint>, units: Array<Array<DrawingUnit>>, keepProgress: Boolean) {
            val columnCount = maxColumnCount(units)
            val rowCount = rowCount(units)
            // With keepProgress true, existing counts are not cleared, so the loop below adds to
            // them. Calling it twice that way doubles the counts.
            if (!keepProgress) {
                drawColorPool.forEach {
                    it.count = 0
                    it.rightCount = 0
                }
            }
            for (row in 0 until rowCount) {
                for (col in 0 until columnCount) {
                    val unit = units[row][col]
                    // Units with an index past the end of the pool are not counted.
                    if(!unit.hasColor || unit.index > drawColorPool.size) continue
                    val colorUnit = drawColorPool[unit.index - 1]
                    colorUnit.count++
                    if (unit.drawColor == colorUnit.color) colorUnit.rightCount++
                }
            }
        }

        /**
         * 创建一批调色板
         */
        fun createColorPool(colors: List<Int>, grayColors: List<Int>) : ArrayList<ColorPaint> {
            // Entries are paired by position, so grayColors must be at least as long as colors.
            val colorPools = ArrayList<ColorPaint>()
            colors.indices.forEach {
                colorPools.add(ColorPaint(colors[it], grayColors[it]))
            }

            return colorPools
        }

        /**
         * 是否已绘制完成
         */
        fun isAllCompleted(drawColorPool: ArrayList<ColorPaint>): Boolean {
            // An empty pool is reported as not completed.
            if (drawColorPool.isEmpty()) return false
            drawColorPool.forEach { unit ->
                if (!unit.completed) return false
            }
            return true
        }

        /**
         * Returns null for an empty grid, a missing location, the -1 marker, or a position past
         * the last row or the widest row.
         */
        fun getUnitAt(units: Array<Array<DrawingUnit>>, anchor: ColorAnchor) : DrawingUnit? {
            if(units.isEmpty()) return null
            val loc = anchor.loc ?: return null
            if (loc.x == -1 || loc.y == -1) return null
            val columnCount = maxColumnCount(units)
            val rowCount = rowCount(units)
            if (loc.y >= rowCount || loc.x >= columnCount) return null
            return units[loc.y][loc.x]
        }
    }

    // 清除已有的涂鸦路径
    private fun clearPaths() {
        paths.clear()
    }

    /**
     * 对某个地方进行绘制[自会创建对应的路径]
     * @param unit
     * @param color 颜色
     * @param index 颜色索引 - 从1开始
     */
    private fun drawUnitAt(unit: DrawingUnit, color: Int, index: Int) {
        // The unit is drawn first so that isRightColor reflects the new color. Any path equal to
        // the new one is then removed from both lists before re-adding, so the latest paint ends
        // up last in paths.
        unit.draw(color, index)
        val path = ColorPath(unit.x, unit.y, color)
        //先移除之前相同的路径
        if (paths.contains(path)) paths.remove(path)
        if (rightPaths.contains(path)) rightPaths.remove(path)

        if (unit.isRightColor) rightPaths.add(path)
        paths.add(path)
    }

    /*
     * 用单元格对应的正确颜色对其涂色
     */
    fun paintWithColor(unit: DrawingUnit, colors: List<ColorPaint>) : Boolean {
        // Returns false, and paints nothing, when the unit has no color, its index falls outside
        // the palette, or it is already correct.
        if(!unit.hasColor) return false
        if(unit.index - 1 < 0 || unit.index - 1 >= colors.size) return false
        if(unit.isRightColor) return false
        drawUnitAt(unit, colors[unit.index - 1].color, unit.index.toInt())
        return true
    }

    /**
     * 清除所有单元格的绘制及涂鸦路径
     * @param units 所有单元格
     */
    fun resetDrawing(units: Array<Array<DrawingUnit>>) {
        // Clears every unit's drawing, then empties both path lists, so the lists and the grid
        // stay consistent.
        units.forEach { row ->
            row.forEach { unit ->
                unit.clearDraw()
            }
        }

        clearPaths()
        rightPaths.clear()
    }


    // 从锚点开始，对颜色索引相同的连通单元格涂色
    fun floodFillFromAnchor(
        units: Array<Array<DrawingUnit>>,
        color: Int, colorIndex: Int,
        anchor: ColorAnchor,
        drawListener: (DrawingUnit) -> Unit
    ) {
        // visited is instance state shared between calls, so it is cleared after each fill.
        // Otherwise a later fill would skip cells.
        if(units.isEmpty()) return
        val loc = anchor.loc ?: return
        if (loc.x == -1 || loc.y == -1) return
        floodFill(units, color, colorIndex, loc.y, loc.x, drawListener)
        visited.clear()
    }
    // 已经访问过的颜色块
    private val visited = SparseIntArray()
    // 遍历与起点颜色索引相同的连通单元格，并为尚未涂对的单元格涂色
    private fun floodFill(
        units: Array<Array<DrawingUnit>>,
        color: Int, colorIndex: Int, y: Int, x: Int,
        drawListener: (DrawingUnit) -> Unit
    ) {
        // 使用栈代替递归，以避免大块绘制时的栈溢出
        val queue = Stack<Point>()
        // The stack makes the traversal depth-first. A cell may be pushed several times; the
        // visited check drops the repeats.
        queue.push(Point(x, y))
        while (queue.isNotEmpty()) {
            val point = queue.pop()
            val cy = point.y
            val cx = point.x
            // The key is computed from the width of row 0 before the bounds checks. An
            // out-of-range point may map onto a real cell's key, but the checks below still reject
            // it.
            val matrixIndex = cy * units[0].size + cx
            // Each key is stored with itself as the value, so the default -1 tells unvisited cells
            // apart, including cell 0.
            if (visited.get(matrixIndex, -1) == matrixIndex) continue
            if (cy < 0 || cy >= units.size) continue
            if (cx < 0 || cx >= units[0].size) continue
            val unit = units[cy][cx]
            if (!unit.hasColor || unit.index.toInt() != colorIndex) continue
            // Cells that are already correct are still marked visited and expanded. The fill
            // therefore passes through them to reach uncolored parts of the same region.
            visited.put(matrixIndex, matrixIndex)
            if (!unit.isRightColor) {
                drawUnitAt(unit, color, unit.index.toInt())
                // 通知外部该单元格已涂色
                drawListener(unit)
            }

            DIRECTIONS.forEach {
                queue.push(Point(cx - it.x, cy - it.y))
            }

        }
    }

    // 对锚点处的单元格涂色，涂色成功时返回该单元格
    fun paintAnchorUnit(
        units: Array<Array<DrawingUnit>>,
        color: Int, colorIndex: Int,
        anchor: ColorAnchor
    ) : DrawingUnit? {
        // Unlike the flood fill, this paints with the given color even if it is wrong. It returns
        // null when the unit already shows that color, so repeated taps add no path.
        if(units.isEmpty()) return null
        val loc = anchor.loc ?: return null
        var x = loc.x
        var y = loc.y
        if (y < 0 || y >= units.size) return null
        if (x < 0 || x >= units[0].size) return null
        val unit = units[y][x]
        if (!unit.hasColor || unit.isRightColor || unit.drawColor == color) return null
        drawUnitAt(unit, color, colorIndex)
        return unit
    }


    // 对锚点周围区域内尚未涂对的单元格涂上各自的正确颜色，返回涂色的单元格
    fun paintNeighbors(
        units: Array<Array<DrawingUnit>>,
        anchor: ColorAnchor,
        colors: MutableList<ColorPaint>
    ) : MutableList<DrawingUnit>? {
        if(units.isEmpty()) return null
        val loc = anchor.loc ?: return null
        if (loc.x == -1 || loc.y == -1) return null
        val rightContour = mutableListOf<DrawingUnit>()
        // Scans the 7x7 square around the anchor. It skips the four (±3,±3) corners and the eight
        // (±2,±3)/(±3,±2) cells, leaving 37 offsets: a three-wide plus shape with the (±2,±2)
        // cells added.
        for (oy in -3..3) {
            for (ox in -3..3) {
                val x = loc.x + ox
                val y = loc.y + oy
                // 区域为加号形加上对角线，去掉四个角
                if (abs(oy) == 3 && abs(ox) == 3) continue
                if (abs(oy) >= 2 && abs(ox) >= 2 && abs(oy) != abs(ox)) continue
                if (y < 0 || y >= units.size) continue
                if (x < 0 || x >= units[0].size) continue
                val unit = units[y][x]
                if (!unit.hasColor) continue
                val colorSize = colors.size
                // Each unit is painted with its own target palette color, not a shared brush
                // color, so every painted unit becomes correct.
                if (unit.index - 1 < 0 || unit.index - 1 >= colorSize) continue
                if(unit.isRightColor) continue
                //绘制这个位置单元格的颜色
                drawUnitAt(unit, colors[unit.index - 1].color, unit.index.toInt())
                rightContour.add(unit)
            }
        }
        return rightContour

    }


    // 将涂鸦路径转换为字节数据
    fun getTrailBytes(): ByteArray? {
        // Delegates serialization of the current paths to DrawWork. The result may be null.
        return DrawWork.convertPathsToTrailStr(paths)
    }

    // 按矩阵在指定位置填充地图单元
    fun applyMatrix(
        units: Array<Array<DrawingMapUnit>>,
        col: Int,
        row: Int,
        uuidIndex: Int,
        isAnim: Boolean,
        originMatrix: IntArray,
        columnCount: Int,
    ) {
        // uuidIndex is the caller's map index.
        fillMapUnits(units, col, row, uuidIndex, originMatrix, columnCount, isAnim, null)
    }

    // 填充绘图单元的数据单元
    private fun fillMapUnits(
        units: Array<Array<DrawingMapUnit>>,
        col: Int, row: Int, uuidIndex: Int,
        matrix: IntArray, rowStride: Int, isAnim: Boolean,
        listener: ((DrawingMapUnit, Int, Int, Int) -> Unit)? = null
    ): Array<Array<DrawingMapUnit>> {
        // The matrix is read row-major with rowStride columns and placed at (col, row). Example:
        // rowStride 3 and index 4 land at (col+1, row+1). Zero pixels and cells past the grid's
        // bottom or right edge are skipped.
        for (index in matrix.indices) {
            val y = row + index / rowStride
            val x = col + index % rowStride
            val c = matrix[index]
            if (c == 0) continue
            if (y >= units.size) continue
            if (x >= units[y].size) continue
            // Coordinates and uuidIndex are stored as Short, so they must fit that range.
            units[y][x] = DrawingMapUnit(x.toShort(), y.toShort(), uuidIndex.toShort(), isAnim)
            listener?.invoke(units[y][x], x, y, c)
        }
        return units
    }

    /**
     * 重建绘图单元集合及恢复路径绘画
     * @return 重建的绘图单元集合
     */
    fun rebuildUnits(
        originMatrix: IntArray,
        grayMatrix: IntArray,
        columnCount: Int,
        colors: MutableList<Int>,
        grayPools: MutableList<Int>? = null,
    ): Array<Array<DrawingUnit>> {
        //先算好pixels里面所有需要的color
        val units = buildDrawingUnits(originMatrix, grayMatrix, columnCount, colors, grayPools)
        //重画刚才动过的所有地方
        rightPaths.clear()
        // Replays each stored path onto the fresh grid without changing the paths list. The
        // palette index is looked up again from the path color, so a color missing from colors
        // gets index 0. rightPaths is rebuilt from units that end up correct.
        paths.forEach { path ->
            if (path.y < 0 || path.y >= units.size) return@forEach
            if (path.x < 0 || path.x >= units[0].size) return@forEach

            val unit = units[path.y.toInt()][path.x.toInt()]
            val drawColor = path.color
            val index = colors.indexOf(drawColor) + 1
            unit.draw(drawColor, index)

            if (unit.isRightColor) {
                rightPaths.add(path)
            }
        }

        return units
    }


    /**
     * 用于判定点击点位是否可以绘制
     */
    fun isPaintableAt(
        units: Array<Array<DrawingUnit>>,
        anchor: ColorAnchor
    ) : Boolean {
        // Applies the same checks as paintAnchorUnit, except the drawn-color test. The result is
        // true for any colored unit that is not yet correct.
        if(units.isEmpty()) return false
        val loc = anchor.loc ?: return false
        var x = loc.x
        var y = loc.y
        if (y < 0 || y >= units.size) return false
        if (x < 0 || x >= units[0].size) return false
        val unit = units[y][x]
        if (!unit.hasColor || unit.isRightColor) return false
        return true
    }

    // 判断是否为空路径
    fun hasNoPaths(): Boolean {
        return paths.isEmpty()
    }


    // 设置涂鸦路径
    fun setPaths(list: List<ColorPath>) {
        // Replaces the contents of paths but leaves rightPaths untouched. rebuildUnits recomputes
        // rightPaths from the new paths.
        clearPaths()
        this.paths.addAll(list)
    }

}
