/*
 * Shows a number by animating it up from zero to the given value, either as money with two
 * decimals or as an integer, with an optional suffix after every frame. Settings come from XML
 * attributes read once at construction. setContent can drop repeated values, then cancels any
 * running animation and picks the animator by mode. Values below the minimum, or that fail to
 * parse, are shown as given with no animation.
 */
package com.evrarel.pixelworld.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import com.evrarel.pixelworld.R
import util.BigDecimalEvaluator
import util.MoneyFormatter
import java.math.BigDecimal
import java.text.DecimalFormat

class NumberRunTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : TextView(context, attrs, defStyleAttr) {

    companion object {
        private const val MODE_MONEY = 0
        private const val MODE_INT = 1
    }

    private var content: String? = null
    /**
     * Set with setPer and read on every frame, so changing it during a run shows on the next
     * frame.
     */
    private var suffix = ""
    private val animationDuration: Int

    private val animationMode: Int

    private val useSpecialFormat: Boolean
    private val skipDuplicate: Boolean

    private val minIntValue: Int
    private val minMoneyValue: Float

    private val decimalFormat = DecimalFormat("0.00")
    private var animator: ValueAnimator? = null

    private fun appendSuffix(str: String) : String {
        return str + suffix
    }

    private fun applyContent(str: String) {
        // A run still going would overwrite the new content with its frames.
        animator?.cancel()
        // Modes other than 0 and 1 apply nothing and leave the current text as it was.
        if (animationMode == MODE_MONEY) {
            animateMoney(str)
        } else if (animationMode == MODE_INT) {
            animateInt(str)
        }
    }

    fun animateMoney(moneyStr: String) {
        // Commas and minus signs are stripped before parsing, so "-1,234.5" animates up to 1234.5
        // while the fallback paths show the original text with its sign.
        val str = moneyStr.replace(",", "").replace("-", "")
        try {
            val money = BigDecimal(str)
            // Compared as a float against minMoneyValue; with the default 0.1, "0.05" is shown as
            // is without animation.
            if (money.toFloat() < minMoneyValue) {
                text = appendSuffix(moneyStr)
                return
            }
            val animator = ValueAnimator.ofObject(BigDecimalEvaluator(), BigDecimal(0), money)
            this.animator = animator
            animator.duration = animationDuration.toLong()
            animator.addUpdateListener { animation ->
                val value = animation.animatedValue as BigDecimal
                // Each frame is formatted to exactly two decimals through a double, so 12.3 shows
                // as 12.30.
                val valueStr = decimalFormat.format(value.toString().toDouble())
                if (useSpecialFormat) {
                    text = appendSuffix(MoneyFormatter.format(valueStr))
                } else {
                    text = appendSuffix(valueStr)
                }
            }
            animator.start()
        } catch (e : NumberFormatException) {
            e.printStackTrace()
            text = appendSuffix(moneyStr)
        }
    }

    fun animateInt(numStr : String) {
        val str = numStr.replace(",", "").replace("-", "")
        try {
            // toInt throws NumberFormatException for decimals or values beyond the Int range, and
            // the catch then shows the text unchanged.
            val value = str.toInt()
            if (value < minIntValue) {
                text = appendSuffix(numStr)
                return
            }
            val animator = ValueAnimator.ofInt(0, value)
            this.animator = animator
            animator.duration = animationDuration.toLong()
            animator.addUpdateListener { animation ->
                text = appendSuffix((animation.animatedValue as Int).toString())
            }
            animator.start()
        } catch (e : NumberFormatException) {
            e.printStackTrace()
            text = appendSuffix(numStr)
        }
    }

    fun setContent(str: String) {
        // With duplicate skipping off, every call re-runs the animation; with it on, an empty
        // stored content always applies and a string equal to the stored one is ignored.
        if (skipDuplicate) {
            if (TextUtils.isEmpty(content)) {
                content = str
                applyContent(str)
                return
            }
            if (content == str) {
                return
            }
            content = str
        }
        applyContent(str)
    }

    fun setPer(per: String) {
        suffix = per
    }

    /**
     * Defaults are 1000 ms, money mode, special format on, duplicate
     * skipping on, minimum int 3 and minimum money 0.1.
     */
    init {
        val style = context.obtainStyledAttributes(attrs, R.styleable.NumberRunTextView)
        animationDuration = style.getInt(R.styleable.NumberRunTextView_runDuration, 1000)
        animationMode = style.getInt(R.styleable.NumberRunTextView_runTextType, MODE_MONEY)
        useSpecialFormat = style.getBoolean(R.styleable.NumberRunTextView_runUseFormat, true)
        skipDuplicate = style.getBoolean(R.styleable.NumberRunTextView_runSkipSame, true)
        minIntValue = style.getInt(R.styleable.NumberRunTextView_runMinNum, 3)
        minMoneyValue = style.getFloat(R.styleable.NumberRunTextView_runMinMoney, 0.1f)
        style.recycle()
    }
}
