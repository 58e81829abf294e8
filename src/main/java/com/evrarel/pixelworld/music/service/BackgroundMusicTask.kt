package com.evrarel.pixelworld.music.service

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.SystemClock
import helper.ContextHelper
import com.evrarel.pixelworld.utils.RI

@SuppressLint("StaticFieldLeak")
internal class BackgroundMusicTask private constructor(val musicID: Int): AsyncTask<Unit, Unit, Unit>() {

    companion object {
        private var mBackgroundMusicTask: BackgroundMusicTask? = null

        /**
         * When the music option is off, any running task is cancelled instead. The same ID as the
         * live task returns without restarting. A different ID cancels the old task first.
         */
        fun playMusic(musicID: Int) {
			val on = RI.loadOptionBoolean(ContextHelper.getContext(this), "SP_KEY_MUSIC", true)
			if (!on) {
				stopMusic()
				return
			}

            if (mBackgroundMusicTask != null && !mBackgroundMusicTask!!.isCancelled) {
                if (mBackgroundMusicTask!!.musicID == musicID) {
					return
				}
                mBackgroundMusicTask!!.cancel(true)
            }

            mBackgroundMusicTask = BackgroundMusicTask(musicID)
            mBackgroundMusicTask!!.execute()
        }

        /**
         * Cancels only when the ID matches the current task, so a null ID never matches.
         */
        fun stopMusic(musicID: Int?) {
            if (mBackgroundMusicTask != null && !mBackgroundMusicTask!!.isCancelled) {
                if (mBackgroundMusicTask!!.musicID == musicID) {
                    mBackgroundMusicTask!!.cancel(true)
                    mBackgroundMusicTask = null
                }
            }
        }

        /**
         * Leaves the field set, so a later playMusic sees a cancelled task and starts a new one.
         */
        fun stopMusic() {
            val task = mBackgroundMusicTask
            if (task != null && !task.isCancelled) {
                task.cancel(true)
            }
        }
    }

    /**
     * The player is created, looped and released on the background thread. stop and release run
     * only after cancel sets isCancelled.
     */
    override fun doInBackground(vararg params: Unit?) {
        // create returns null when the sound cannot be opened; then there is nothing to play.
        val mediaPlayer = MediaPlayer.create(ContextHelper.getContext(this), musicID) ?: return
        mediaPlayer.isLooping = true
        mediaPlayer.setVolume(1f, 1f)
        mediaPlayer.start()
        // keeps playing until the task is cancelled, checking every 100 ms (SystemClock.sleep
        // rides out the interrupt of cancel(true), so stop and release still run)
        while (!isCancelled) SystemClock.sleep(100)
        mediaPlayer.stop()
        mediaPlayer.release()
    }
}
