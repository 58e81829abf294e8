/*
 * Plays one raw sound through this SoundPool subclass and fakes the completion event that
 * SoundPool lacks. Once the sample loads, it starts playback and posts a delayed Runnable that
 * releases the pool and then invokes cancelCallback. The delay is the duration the caller passes,
 * so the callback fires after that fixed time, not when the audio actually ends.
 */
package com.evrarel.pixelworld.music

import android.content.Context
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Handler
import android.util.Log

/**
 * 主要为解决 SoundPool的播放音乐播放完成没有回调problem
 * @param maxStreams 同时播放的链接数
 * @param streamType 流文件的类型
 */
class SoundPoolPlayerNew(maxStreams: Int,
                         streamType: Int,
                         srcQuality: Int)
    : SoundPool(maxStreams, streamType, srcQuality) {

    internal var context: Context? = null
    internal var soundId: Int = 0
    internal var duration: Long = 0
    internal var resId: Int = 0
    internal var runnable: Runnable
    internal var handler: Handler? = null

    var cancelCallback: (() -> Unit)? = null

    init {
        // After this runs the pool is released, so this instance cannot load or play again.
        runnable = Runnable {
            release()
            Log.e(TAG, "\u64ad\u653e\u5b8c\u621011111 ${cancelCallback}")
            cancelCallback?.invoke()
        }
    }

    private fun getSoundDuration( rawId: Int):Long
    {
        val mp = MediaPlayer.create(context!!, rawId)
        val duration = mp.duration
        Log.e(TAG, " getSoundDuration $duration")
        return duration.toLong()
    }

    /**
     * @param context
     * @param rawId 音頻文件地址
     */
    fun loadAndPlay( context: Context,  rawId: Int, duration: Int, cancelCallback: (() -> Unit)? = null ) {
        this.context = context
        this.resId = rawId
        // Kept in milliseconds for the postDelayed call in playIt.
        this.duration = duration.toLong()
        this.cancelCallback = cancelCallback

        // Priority 1; playback waits for the load listener below.
        soundId = super.load(context, rawId, 1)
        //默认设置OnLoadCompleteListener会自动播放
        setOnLoadCompleteListener { _, _, _ ->

            playIt()
        }

    }

    private fun playIt()
    {
        super.play(soundId, 1f, 1f, 1, 0, 1f)
        // 主动调用Handler.postDelayed设置播放结束时间
        // 音乐播放完成后触发回调
        handler = Handler()
        // For example, a duration of 105 fires the runnable 105 ms after play starts.
        handler!!.postDelayed(runnable, duration)
    }

    companion object {

        private const val TAG = "SoundPoolPlayer"
    }
}
