/*
 * Opens About as a signed-in guest and watches which MediaPlayer tracks play. Before each test
 * every player is given a 60-second track and recorded in `players` as it is created, and any
 * music still playing is stopped. The tests then check that the music pauses and resumes with the
 * screen, that "MUSIC_PLAY_PAUSE" commands swap the street and video tracks, and that turning the
 * music setting off creates no player at all.
 */
package com.evrarel.pixelworld

import android.content.Intent
import android.media.MediaPlayer
import com.evrarel.pixelworld.music.service.BackgroundMusicTask
import com.evrarel.pixelworld.ui.activity.AboutActivity
import com.evrarel.pixelworld.ui.activity.WebActivity
import com.evrarel.pixelworld.utils.RI
import com.google.firebase.auth.FirebaseAuth
import event.MusicCommand
import eventbus.AppEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The screens' music: About plays the map's track, and the "MUSIC_PLAY_PAUSE" commands pause,
 * resume and swap tracks; the music setting turns it off. The phone plays any track (the host's
 * media player knows them all).
 */
class MusicTest : AppTestBase() {

    /**
     * Every MediaPlayer created during the test, in creation order, so the last one is the newest.
     */
    private val players = mutableListOf<MediaPlayer>()

    private fun openAbout() {
        phone.open(Intent(app, AboutActivity::class.java))
        // Waits so the music started by the screen has begun.
        phone.waitFor(400)
    }

    // The tracks playing now.
    private fun playing(): List<Int> = players.filter { it.isPlaying }.map { shadowOf(it).sourceResId }

    @Before
    fun phoneCanPlayTheTracks() {
        // Without media info Robolectric's player cannot prepare a source, so any track is given a
        // 60 000 ms length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // Stops music left over from an earlier test, so only this test's players count.
        BackgroundMusicTask.stopMusic()
        FirebaseAuth.getInstance().signInAnonymously()
    }

    @Test
    fun leavingAboutForAPagePausesTheTrackAndComingBackResumesIt() {
        openAbout()
        val player = players.last()
        assertEquals(R.raw.music_map, shadowOf(player).sourceResId)
        assertTrue(player.isPlaying)

        phone.tap("tvUserAgreement", 0)
        phone.waitFor(400)
        assertTrue(phone.top() is WebActivity)
        // Opening another page pauses the same player rather than making a new one.
        assertFalse(player.isPlaying)

        phone.back()
        phone.waitFor(400)
        assertTrue(phone.top() is AboutActivity)
        assertTrue(player.isPlaying)
    }

    @Test
    fun theVideoTakesTheStreetsPlaceAndGivesItBack() {
        openAbout()
        // As the street's video dialog posts them when its video plays, and when it stops.
        AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(1, 0))
        // Pauses the street, then plays the video track.
        AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(3, 1, true))
        phone.waitFor(400)
        assertEquals(listOf(R.raw.music_video), playing())

        // Stops the video, then resumes the street.
        AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(3, 0))
        AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(1, 1))
        phone.waitFor(400)
        assertEquals(listOf(R.raw.music_street), playing())
    }

    @Test
    fun musicTurnedOffPlaysNothing() {
        RI.savePrefs(app, "SP_KEY_MUSIC", false)
        openAbout()

        // With the setting off, no player is ever created.
        assertTrue(players.isEmpty())
    }
}
