/*
 * Static helpers used across the app: click throttling, null-safe collection checks, random IDs,
 * names cut from asset paths, string lookup and a prefilled support email. Members live in the
 * companion with @JvmStatic for Java callers, and lastClickTime is the only shared mutable state.
 */
package com.evrarel.pixelworld.utils

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.firebase.AuthManager
import helper.ContextHelper
import java.util.Locale
import java.util.UUID

class CommonUtil private constructor() {

    companion object {

        /**
         * Epoch ms of the last click isFastClick accepted; starting at 0 makes the first call
         * return true.
         */
        private var lastClickTime: Long = 0

        val resource: Resources?
            get() = ContextHelper.getContext(CommonUtil).resources

        // Returns true when at least `time` ms have passed since the last accepted click
        @JvmStatic
        fun isFastClick(time: Int = 400): Boolean {
            val currentTime = System.currentTimeMillis()
            // Only an accepted click moves the mark, e.g. with 400 ms, clicks at 1000, 1300 and
            // 1500 give true, false, true.
            if (currentTime - lastClickTime >= time) {
                lastClickTime = currentTime
                return true
            }
            return false
        }

        @JvmStatic
        fun isCollectionEmpty(c: Collection<*>?): Boolean {
            return c == null || c.isEmpty()
        }

        @JvmStatic
        fun getUUID(): String {
            // Dropping the four hyphens leaves 32 hex characters, and Locale.ROOT keeps the
            // uppercasing independent of the device locale.
            var uuid = UUID.randomUUID().toString().replace("-".toRegex(), "")
            uuid = uuid.uppercase(Locale.ROOT)
            return uuid
        }

        @JvmStatic
        fun getTownletName(townlet: Townlet): String {
            // Throws if assets is null. The first path segment is cut before its first "map", e.g.
            // "foomap/x.png" gives "foo", and without "map" the whole segment is kept.
            val assets = townlet.assets!!
            val nameArray = assets.split("/")
            return nameArray[0].substringBefore("map")
        }

        @JvmStatic
        fun getWorkName(work: DrawWork): String {
            // Throws if assets is null. Returns the last path segment without its extension,
            // e.g. "a/b/c.png" gives "c"; a segment with no "." is returned whole.
            val nameArray = work.assets!!.split("/")
            val name = nameArray[nameArray.size - 1]
            return name.substringBeforeLast(".")
        }

        @JvmStatic
        fun getString(resId: Int): String {
            return ContextHelper.getContext(CommonUtil).getString(resId)
        }

        @JvmStatic
        fun sendSupportEmail(context: Context, addr: String) {
            try {
                val locale = Locale.getDefault()
                val subject = context.applicationInfo.loadLabel(context.packageManager).toString() + "-v" + context.getVersionName()

                // An empty addr falls back to a fixed support address.
                val data = Uri.parse("mailto:${if (TextUtils.isEmpty(addr)) "support@app.example" else addr}")
                // Leading blank lines leave room for the user's message. uid is empty when nobody
                // is signed in.
                val text = "\n\n\n\n---------------------------\n" +
                        "Model:${Build.MODEL}" +
                        "\nSDK:${Build.VERSION.RELEASE}" +
                        "\nVersion:${context.getVersionName()}" +
                        "\nCountry:${locale.country}" +
                        "\nLanguage:${locale.language}" +
                        "\npkg:${context.packageName}" +
                        "\nuid:${AuthManager.instance.getCurrentUser()?.uid ?: ""}"

                val intent = Intent(Intent.ACTION_SENDTO, data)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_TEXT, text)
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
