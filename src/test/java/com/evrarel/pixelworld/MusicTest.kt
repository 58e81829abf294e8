package com.evrarel.pixelworld

import android.content.Intent
import android.media.MediaPlayer
import com.evrarel.pixelworld.music.service.BackgroundMusicTask
import com.evrarel.pixelworld.ui.activity.AboutActivity
import com.evrarel.pixelworld.ui.activity.WebActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer

class MusicTest : AppTestBase() {

    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun phoneCanPlayTheTracks() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        BackgroundMusicTask.stopMusic()
        FirebaseAuth.getInstance().signInAnonymously()
    }

    @Test
    fun leavingAboutForAPagePausesTheTrackAndComingBackResumesIt() {
        phone.open(Intent(RuntimeEnvironment.getApplication(), AboutActivity::class.java))
        phone.waitFor(400)
        val player = players.last()
        assertTrue(player.isPlaying)

        phone.tap("tvUserAgreement", 0)
        phone.waitFor(400)
        assertTrue(phone.top() is WebActivity)
        assertFalse(player.isPlaying)

        phone.back()
        phone.waitFor(400)
        assertTrue(phone.top() is AboutActivity)
        assertTrue(player.isPlaying)
    }
}
