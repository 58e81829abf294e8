package com.evrarel.pixelworld.music.service

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.AsyncTask
import helper.ContextHelper
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.utils.RI
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import event.MusicCommand
import eventbus.AppEventBus

@SuppressLint("StaticFieldLeak")
internal class BackgroundMusicTask private constructor(val musicID: Int): AsyncTask<Unit, Unit, Unit>() {

    companion object {
        private var mBackgroundMusicTask: BackgroundMusicTask? = null

        /**
         * The tracks of MusicCommand: 0 the map, 1 the street (scene), 3 the video.
         */
        private val tracks = mapOf(0 to R.raw.music_map, 1 to R.raw.music_street, 3 to R.raw.music_video)

        private var listening = false

        /**
         * Puts the player on the bus once, so the screens' "MUSIC_PLAY_PAUSE" commands are heard.
         */
        fun listen() {
            if (listening) return
            listening = true
            AppEventBus.instance.register(this)
        }

        /**
         * Pause pauses the track when it is the one playing, stop (music turned off) ends it. Play
         * resumes it, restart plays it from the start, and another track replaces the current one.
         */
        @Subscribe(tags = [Tag("MUSIC_PLAY_PAUSE")], thread = EventThread.MAIN_THREAD)
        fun onMusicCommand(command: MusicCommand) {
            val musicID = tracks[command.track] ?: return
            val task = mBackgroundMusicTask
            if (command.stop) {
                stopMusic()
            } else if (command.action == 0) {
                if (task != null && task.musicID == musicID) task.paused = true
            } else {
                if (command.restart) stopMusic(musicID)
                playMusic(musicID)
            }
        }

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
                    mBackgroundMusicTask!!.paused = false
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
     * Set by a pause command; the playing loop pauses and resumes the player to match.
     */
    @Volatile
    var paused = false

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
        // keeps playing until the task is cancelled, checking every 100 ms (the interrupt of
        // cancel(true) only ends the wait, so stop and release still run)
        while (!isCancelled) {
            if (paused && mediaPlayer.isPlaying) mediaPlayer.pause()
            if (!paused && !mediaPlayer.isPlaying) mediaPlayer.start()
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
            }
        }
        mediaPlayer.stop()
        mediaPlayer.release()
    }
}
