/*
 * Fixed frame numbers for the run and cheer loops. Each call builds a new array, so a caller may
 * change its copy freely.
 */
package app.video

/**
 * The person's frame sequences, as 1-based numbers into the character's run and cheer assets
 * (UserInfo.currUserInfo.image.runs / cheers, sorted by name): four run frames, three cheer frames.
 */
object AnimationPresets {

    fun runFrames(): IntArray = intArrayOf(1, 2, 3, 4)

    fun cheerFrames(): IntArray = intArrayOf(1, 2, 3)
}
