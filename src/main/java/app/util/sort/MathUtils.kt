/*
 * Static max over one Int plus any varargs, found by folding; e.g. max(3, 7, 5) gives 7.
 */
package app.util.sort

abstract class MathUtils : MathUtilsBase() {
    companion object {
        @JvmStatic
        fun max(i: Int, vararg other: Int): Int {
            var m = i
            other.forEach {
                m = Math.max(m, it)
            }
            return m
        }
    }
}
