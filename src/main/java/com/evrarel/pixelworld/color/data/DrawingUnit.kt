/*
 * One pixel of a picture to be colored. It holds the gray display color, the original color and
 * its target palette index, plus the color and palette index the user drew. The draw overloads and
 * the clear methods change the drawn state, and isRightColor and isDrawed read it back.
 */
package com.evrarel.pixelworld.color.data

class DrawingUnit {
    var x: Short = 0
    var y: Short = 0
    var index: Short = 0
    var grayColor: Int = 0
    var originColor: Int = 0

    var drawColor: Int = 0
        private set
    var drawColorIndex: Short = -1
        private set

    /**
     * A gray color of 0 counts as a pixel with nothing to paint.
     */
    val hasColor: Boolean
        get() = grayColor != 0


    constructor()

    /**
     * Coordinates and index are narrowed to Short, so values outside the Short range wrap around.
     */
    constructor(x: Int, y: Int, grayColor: Int, originColor: Int, index: Int) {
        this.x = x.toShort()
        this.y = y.toShort()
        this.index = index.toShort()
        this.grayColor = grayColor
        this.originColor = originColor
    }

    constructor(x: Int, y: Int, grayColor: Int, originColor: Int, drawColor: Int, index: Int) {
        this.x = x.toShort()
        this.y = y.toShort()
        this.index = index.toShort()
        this.drawColor = drawColor
        this.grayColor = grayColor
        this.originColor = originColor
    }

    /**
     * Leaves drawColorIndex unchanged, so isRightColor keeps its earlier result.
     */
    fun draw(color: Int) {
        drawColor = color
    }

    /**
     * Replaces the pixel's content but keeps drawColorIndex.
     */
    fun draw(grayColor: Int, originColor: Int, drawColor: Int, index: Short) {
        this.drawColor = drawColor
        this.grayColor = grayColor
        this.originColor = originColor
        this.index = index
    }

    fun draw(color: Int, colorIndex: Int) {
        this.drawColor = color
        drawColorIndex = colorIndex.toShort()
    }


    fun clearDraw() {
        drawColor = 0
        drawColorIndex = -1
    }

    /**
     * Keeps drawColorIndex, so isRightColor can stay true while isDrawed becomes false.
     */
    fun clearDrawColor() {
        drawColor = 0
    }

    /**
     * Is the current color for painting
     *
     * @return true if the current color
     */
    val isRightColor: Boolean
        get() = index == drawColorIndex

    /**
     * A drawn value of 0, which is fully transparent black, counts as not drawn.
     */
    val isDrawed: Boolean
        get() = drawColor != 0

    override fun equals(other: Any?): Boolean {
        return (other as? DrawingUnit)?.let {
            x == other.x && y == other.y
        } ?: false
    }


}
