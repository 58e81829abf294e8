/*
 * Keeps one shared SoundPool of seven effect sounds keyed 1 to 7 and plays them by index. init
 * releases any old pool, builds a five-stream pool on the music stream and loads every sample.
 * play re-inits when the pool is missing or no load has succeeded. playOld checks the stored sound
 * option and maps a raw resource to its index, and release drops everything.
 */
package com.evrarel.pixelworld.music

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.utils.RI
import java.util.HashMap

/**
 * @description 音效播放工具类
 *              1-颜色；2-绘画完成；3-进度条；4-颜料桶；5-波普；6-自动填色；7-画笔
 */
class SoundPoolPlayerUtil {

  companion object {

    var soundPool: SoundPool? = null
    private val soundMap = HashMap<Int, Int>()

    /**
     * Becomes true when any one sample reports status 0, not only once all seven have loaded.
     */
    private var loadSuccess = false

    fun init(context: Context) {
      loadSuccess = false
      soundPool?.release()

      val builder = SoundPool.Builder()
      builder.setMaxStreams(5)

      val attrBuilder = AudioAttributes.Builder()
      attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC)
      builder.setAudioAttributes(attrBuilder.build())
      soundPool = builder.build()

      soundMap[1] = soundPool!!.load(context, R.raw.sound_color, 1)
      soundMap[2] = soundPool!!.load(context, R.raw.sound_color_complete, 1)
      soundMap[3] = soundPool!!.load(context, R.raw.sound_progress, 1)
      soundMap[4] = soundPool!!.load(context, R.raw.sound_bucket, 1)
      soundMap[5] = soundPool!!.load(context, R.raw.sound_gun, 1)
      soundMap[6] = soundPool!!.load(context, R.raw.sound_wand, 1)
      soundMap[7] = soundPool!!.load(context, R.raw.sound_brush, 1)

      soundPool!!.setOnLoadCompleteListener { _, _, status -> if (status == 0) loadSuccess = true }
    }

    fun play(context: Context, index: Int) {
      if (soundPool == null || soundMap.size == 0 || !loadSuccess) {
        init(context)
      }
      // With seven entries, 8 or -1 becomes 0, which has no key, so nothing plays.
      val realIndex = if (index < 0 || index > soundMap.size) 0 else index
      val soundID = soundMap[realIndex]
      // Left and right volume 1, priority 1, no loop, normal rate.
      soundID?.let { soundPool?.play(it, 1f, 1f, 1, 0, 1f) }
    }

    fun playOld(context: Context? = null, rawId: Int, duration: Int = 105) {
      if ( context == null ) return

      // Sound counts as on when the option was never saved.
      val hasSound = RI.loadOptionBoolean(context, "SP_KEY_SOUND", true)
      if (!hasSound) return

      val index = when (rawId) {
        R.raw.sound_brush -> 7
        R.raw.sound_bucket -> 4
        R.raw.sound_color_complete -> 2
        R.raw.sound_gun -> 5
        R.raw.sound_progress -> 3
        R.raw.sound_wand -> 6
        else -> 1
      }
      play(context, index)
    }

    fun release() {
      if (soundPool == null) return

      soundPool?.release()
      // Nulling the pool makes the next play call run init again.
      soundPool = null
      soundMap.clear()
      loadSuccess = false
    }
  }
}
