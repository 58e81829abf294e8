/*
 * Runs two start-up steps in a fixed order: the context helper gets the application first, then
 * the music task starts listening.
 */
package bootstrap

import android.app.Application
import com.evrarel.pixelworld.music.service.BackgroundMusicTask
import helper.ContextHelper

/**
 * Start-up work GodApp hands off from onCreate, before anything reads the application context.
 */
object AppBootstrap {

    fun initialize(app: Application) {
        ContextHelper.init(app)
        BackgroundMusicTask.listen()
    }
}
