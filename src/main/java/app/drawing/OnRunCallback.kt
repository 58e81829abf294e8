/*
 * None of the three hooks has a default body, so every implementer must provide all of them.
 */
package app.drawing

/**
 * The person's run along the street: onProgress gets the distance run so far, in map units.
 */
interface OnRunCallback {
    fun onStart()

    fun onProgress(progress: Float)

    fun onFinish()
}
