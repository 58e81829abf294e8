/*
 * Linear BigDecimal interpolation for object animators.
 */
package util

import android.animation.TypeEvaluator
import java.math.BigDecimal

/**
 * Interpolates between two BigDecimal values for ValueAnimator.ofObject.
 */
class BigDecimalEvaluator : TypeEvaluator<BigDecimal> {
    override fun evaluate(fraction: Float, startValue: BigDecimal, endValue: BigDecimal): BigDecimal {
        // fraction.toString() keeps 0.1f as exactly 0.1. From 100 to 200 at 0.25, this gives 100 +
        // 100 × 0.25 = 125.00.
        return startValue.add(endValue.subtract(startValue).multiply(BigDecimal(fraction.toString())))
    }
}
