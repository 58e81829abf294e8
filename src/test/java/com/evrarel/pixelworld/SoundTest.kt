/*
 * Checks that a tap's sound effect plays through SoundPoolPlayerUtil's pool, and that with the
 * sound preference off no pool is ever made.
 */
package com.evrarel.pixelworld

import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.RI
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The sound effects on the taps that call them (here the consent dialog's Agree), and the sound
 * setting that mutes them.
 */
class SoundTest : AppTestBase() {

    @Before
    fun noPoolYet() {
        // Releases any pool from earlier tests, so a pool exists only if this test's tap creates
        // one.
        SoundPoolPlayerUtil.release()
    }

    @Test
    fun aTapPlaysItsEffect() {
        phone.start()
        phone.tap("btnAgree", 0)

        assertTrue(shadowOf(SoundPoolPlayerUtil.soundPool).wasResourcePlayed(R.raw.sound_color))
    }

    @Test
    fun aMutedPhonePlaysNothing() {
        RI.savePrefs(RuntimeEnvironment.getApplication(), "SP_KEY_SOUND", false)
        phone.start()
        phone.tap("btnAgree", 0)

        // Still null after the tap: with SP_KEY_SOUND false no pool is created at all.
        assertNull(SoundPoolPlayerUtil.soundPool)
    }
}
