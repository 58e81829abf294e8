/*
 * Both hooks are abstract, so every implementer must supply start and stop handling.
 */
package app.drawing

/**
 * The townlet video preview: onStart once every work is loaded after a play was asked for,
 * onVideoStop when the run and the cheer are over.
 */
interface VideoPlayCallback {
    fun onStart()

    fun onVideoStop()
}
