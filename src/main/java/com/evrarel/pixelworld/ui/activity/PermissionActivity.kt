/*
 * Has no layout. It asks PermissionManager to request the permissions tied to the intent's request
 * code and passes the answers back to it. Each new intent starts another request in the same
 * activity. While this screen is in front, it pauses and resumes the music whose index came with
 * the intent. Finishing fades the activity out.
 */
package com.evrarel.pixelworld.ui.activity

import android.content.Intent
import android.os.Bundle
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.base.BaseNoTitleActivity
import eventbus.AppEventBus
import event.MusicCommand
import app.draw.PermissionManager

class PermissionActivity : BaseNoTitleActivity() {

    companion object {
        private const val keyExtra = "key_extra"
        private const val key_music_index = "key_music_index"
    }

    private var musicIndex: Int = 0

    private fun handleIntent(intent: Intent?) {

        // Without an intent there is no request code, so the screen closes.
        if (intent == null) {
            finish()
            return
        }

        // A missing extra falls back to 0 for both the request code and the music index.
        val requestCode = intent.getIntExtra(keyExtra, 0)
        musicIndex = intent.getIntExtra(key_music_index, 0)

        PermissionManager.getInstance().requestPermissionByCode(this, requestCode)
    }

    override fun finish() {
        super.finish()
        // Must follow super.finish() so the fade-out replaces the default closing animation.
        overridePendingTransition(0, R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(musicIndex, 0))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty permissions array means the request was interrupted, and then nothing is passed
        // on to PermissionManager.
        if (permissions.isNotEmpty()) {
            PermissionManager.getInstance().onRequestPermissionsResult(
                this,
                requestCode, permissions, grantResults
            )
        }
    }

    override fun onResume() {
        super.onResume()
        AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(musicIndex, 1))
    }
}
