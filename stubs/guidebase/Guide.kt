// Stand-in for the guide overlay library: a mask over the activity (or over a view the caller gives) with the
// target view's rectangle left clear, and the pages' views placed around that rectangle.
package guidebase

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

class GuideBuilder {

    private var targetView: View? = null
    private val pages = mutableListOf<GuidePage>()
    private var onDismiss: (() -> Unit)? = null

    fun setTargetView(view: View): GuideBuilder {
        targetView = view
        return this
    }

    fun addPage(page: GuidePage): GuideBuilder {
        pages.add(page)
        return this
    }

    fun setOnDismissListener(listener: () -> Unit): GuideBuilder {
        onDismiss = listener
        return this
    }

    fun create(): Guide = Guide(targetView, pages.toList(), onDismiss)
}

class Guide internal constructor(
    private val targetView: View?,
    private val pages: List<GuidePage>,
    private val onDismiss: (() -> Unit)?
) {

    private var maskView: GuideMaskView? = null

    fun show(activity: Activity) {
        show(activity, null)
    }

    // Over overlay, or over the activity's window without one.
    fun show(activity: Activity, overlay: ViewGroup?) {
        if (maskView != null) return
        val mask = GuideMaskView(activity, targetView, pages.any { it.isDismissible() }) { dismiss() }
        val inflater = LayoutInflater.from(activity)
        pages.forEach { mask.addPage(it, it.createView(inflater)) }
        (overlay ?: activity.window.decorView as ViewGroup).addView(
            mask, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        maskView = mask
    }

    fun dismiss() {
        val mask = maskView ?: return
        maskView = null
        (mask.parent as? ViewGroup)?.removeView(mask)
        onDismiss?.invoke()
    }
}

internal class GuideMaskView(
    context: Context,
    private val targetView: View?,
    private val dismissOnTouch: Boolean,
    private val onDismissTouch: () -> Unit
) : ViewGroup(context) {

    private val pages = mutableListOf<GuidePage>()
    private val targetRect = Rect()
    private val maskPaint = Paint().apply { color = MASK_COLOR }
    private val density = context.resources.displayMetrics.density

    init {
        setWillNotDraw(false)
    }

    fun addPage(page: GuidePage, view: View) {
        pages.add(page)
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        measureChildren(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        updateTargetRect()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val page = pages[i]
            val w = child.measuredWidth
            val h = child.measuredHeight
            // Along the edge the page lines up with: start, centre or end of the target's side.
            val fitX = when (page.getSize()) {
                GuidePage.FIT_START -> targetRect.left
                GuidePage.FIT_END -> targetRect.right - w
                else -> targetRect.centerX() - w / 2
            }
            val fitY = when (page.getSize()) {
                GuidePage.FIT_START -> targetRect.top
                GuidePage.FIT_END -> targetRect.bottom - h
                else -> targetRect.centerY() - h / 2
            }
            var x = fitX
            var y = fitY
            when (page.getOrder()) {
                GuidePage.ANCHOR_LEFT -> x = targetRect.left - w
                GuidePage.ANCHOR_TOP -> y = targetRect.top - h
                GuidePage.ANCHOR_RIGHT -> x = targetRect.right
                GuidePage.ANCHOR_BOTTOM -> y = targetRect.bottom
            }
            x += (page.getOffsetX() * density).toInt()
            y += (page.getOffsetY() * density).toInt()
            child.layout(x, y, x + w, y + h)
        }
    }

    // The target's rectangle in this view's coordinates; empty without a target.
    private fun updateTargetRect() {
        val target = targetView
        if (target == null) {
            targetRect.setEmpty()
            return
        }
        val targetLocation = IntArray(2)
        val maskLocation = IntArray(2)
        target.getLocationInWindow(targetLocation)
        getLocationInWindow(maskLocation)
        val left = targetLocation[0] - maskLocation[0]
        val top = targetLocation[1] - maskLocation[1]
        targetRect.set(left, top, left + target.width, top + target.height)
    }

    // The mask around the target's rectangle; the children draw over it.
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (targetRect.isEmpty) {
            canvas.drawRect(0f, 0f, w, h, maskPaint)
            return
        }
        canvas.drawRect(0f, 0f, w, targetRect.top.toFloat(), maskPaint)
        canvas.drawRect(0f, targetRect.bottom.toFloat(), w, h, maskPaint)
        canvas.drawRect(0f, targetRect.top.toFloat(), targetRect.left.toFloat(), targetRect.bottom.toFloat(), maskPaint)
        canvas.drawRect(targetRect.right.toFloat(), targetRect.top.toFloat(), w, targetRect.bottom.toFloat(), maskPaint)
    }

    // Touches that no page view takes stop here; they dismiss the guide if a page allows it.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && dismissOnTouch) {
            onDismissTouch()
        }
        return true
    }

    private companion object {
        const val MASK_COLOR = 0x99000000.toInt()
    }
}
