/*
 * Holds the preference key names, sentinel values and fixed strings the app shares, plus static
 * helpers over the app's default SharedPreferences. Each loader fetches the default preferences on
 * every call and returns the given default when the key is absent. savePrefs picks the typed
 * putter from the runtime type of the value and applies asynchronously, while removeOption commits
 * synchronously. A key must be read with the loader of the type it was saved as, since the
 * platform's typed getters throw ClassCastException on a type mismatch.
 */
package com.evrarel.pixelworld.utils

import android.content.Context
import android.preference.PreferenceManager

class RI private constructor() {

    companion object {
        /**
         * Mutable and process-wide but never persisted, so it returns to false each time the
         * process restarts.
         */
        var AD_TEST = false

        const val INVALID_VALUE = -1
        /**
         * Zero is also the ARGB value of fully transparent black, so a stored transparent color
         * cannot be told apart from this sentinel.
         */
        const val INVALID_COLOR = 0

        const val KEY_TOWNLET_UUID = "KEY_TOWNLET_UUID"

        const val EMPTY_STR = ""
        const val KEY_SOURCE_COLOR = "key_source_color"
        const val KEY_DRAW_CARD_BG = "key_draw_card_bg"
        const val KEY_DRAW_CARD = "key_draw_card"
        const val KEY_DRAW_TOWNLET_UUID = "key_draw_townlet_uuid"
        const val KEY_TOWNLET_CARD = "key_townlet_card"
        const val KEY_DRAW_WORK_CARD = "key_draw_work_card"
        const val KEY_WORK_CARD = "key_work_card"


        /**
         * These keys use hyphens and the ones above use underscores, and a key must match its
         * stored string exactly.
         */
        const val KEY_TOWNLET_MOVEX = "key-townlet-movex"
        const val KEY_ARTS_INDEX = "key-arts-index"
        const val KEY_ARTS_SELECT_TOWNLET = "key-arts-select_townlet"

        const val SHARED_KEY_ART_COMPLETE_NUM = "key-art-complete-num"
        const val SHARED_KEY_BG_VIDEO = "key-bg-video"
        const val SHARED_KEY_VIBRATE_PAINT_RIGHT = "key-vibrate-paint-right"
        const val SHARED_KEY_VIBRATE_PAINT_WRONG = "key-vibrate-paint-wrong"
        const val SHARED_KEY_PAINT_SOUND = "key-paint-sound"

        const val SHARED_KEY_PROPS_MAGICBRUSH = "key-props-magicbrush"
        const val SHARED_KEY_PROPS_BUCKET = "key-props-bucket"
        const val SHARED_KEY_PROPS_WAND = "key-props-wand"
        const val SHARED_KEY_PROPS_BRUSH = "key-props-brush"

        const val SHARED_KEY_REWARD_MAGICBRUSH_NUM = "key-reward-magicbrush-num"
        const val SHARED_KEY_REWARD_BUCKET_NUM = "key-reward-bucket-num"
        const val SHARED_KEY_REWARD_WAND_NUM = "key-reward-wand-num"
        const val SHARED_KEY_REWARD_BRUSH_NUM = "key-reward-brush-num"


        const val KEY_LAST_SHOW_DIALOG_BANNER = "key_last_show_dialog_banner"

        @JvmStatic
        fun loadOptionInt(context: Context, name: String, defValue: Int): Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getInt(name, defValue)
        }

        @JvmStatic
        fun loadOptionFloat(context: Context, name: String, defValue: Float): Float {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getFloat(name, defValue)
        }

        @JvmStatic
        fun loadOptionString(context: Context, name: String, defValue: String): String? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getString(name, defValue)
        }

        @JvmStatic
        fun loadOptionBoolean(context: Context, name: String, defValue: Boolean): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean(name, defValue)
        }

        @JvmStatic
        fun loadOptionLong(context: Context, name: String, defValue: Long): Long {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getLong(name, defValue)
        }

        const val PRIVACY_POLICY = "http://www.appmaker.example/best/privacy.html"

        const val USER_AGREEMENT = "file:///android_asset/user_agreement.html"
        const val USER_AGREEMENT_CN = "file:///android_asset/user_agreement_cn.html"

        @JvmStatic
        fun containsOption(context: Context, key: String): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.contains(key)
        }

        @JvmStatic
        fun removeOption(context: Context, key: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            // commit() writes to disk on the calling thread before it returns; its boolean result
            // is dropped here.
            editor.remove(key).commit()
        }

        @JvmStatic
        fun savePrefs(ctx: Context, key: String, value: Any) {
            val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
            val prefsEditor = sp.edit()
            // Dispatch follows the boxed runtime type: savePrefs(ctx, k, 5) stores an Int, so a
            // later loadOptionLong(ctx, k, 0L) throws, and a Double such as 1.5 reaches else and
            // throws UnsupportedOperationException.
            when (value) {
                is Boolean -> {
                    prefsEditor.putBoolean(key, value)
                }
                is Int -> {
                    prefsEditor.putInt(key, value)
                }
                is String -> {
                    prefsEditor.putString(key, value)
                }
                is Long -> {
                    prefsEditor.putLong(key, value)
                }
                is Float -> {
                    prefsEditor.putFloat(key, value)
                }
                else -> throw UnsupportedOperationException()
            }
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a read right after this call already sees the new value.
            prefsEditor.apply()
        }


        const val USER_PANORAMA = "panorama"

        /**
         * The suffixes include the leading dot, so they are appended directly to a base name.
         */
        const val SUFFIX_MP4 = ".mp4"
        const val SUFFIX_JPG = ".jpg"

        const val MAX_REWARDED_UNIT_ID = "YOUR_MAX_REWARDED_UNIT_ID"
        const val MAX_INTERSTITIAL_UNIT_ID = "YOUR_MAX_INTERSTITIAL_UNIT_ID"


    }
}
