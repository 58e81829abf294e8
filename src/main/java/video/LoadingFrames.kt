package video

/**
 * The order of the loading animation's frames, as 1-based numbers into the three
 * materialsworks/loading pictures.
 */
fun loadingFrameOrder(): IntArray? = intArrayOf(1, 2, 3)
