/*
 * Takes a URL and optional extra text that other code left in the shared DataCache, shares them
 * through ShareUtil, and closes itself. Removing the entries means a later launch sees nothing
 * stale. With no URL, it finishes at once.
 */
package com.evrarel.pixelworld

import android.content.Intent
import android.os.Bundle
import cache.DataCache
import com.evrarel.pixelworld.base.BaseNoTitleActivity
import com.evrarel.pixelworld.utils.ShareUtil
import helper.ContextHelper

class ShareActivity : BaseNoTitleActivity() {

    companion object {
        /**
         * Keys are prefixed with the class name to keep them apart from other cache entries.
         */
        fun getUrlDataKey() = "${ShareActivity::class.java.name}.urlData"
        private fun getIsAllKey() = "${ShareActivity::class.java.name}.isAll"
        fun getPackageNameKey() = "${ShareActivity::class.java.name}.packageName"
        fun getResultCode() = 999
    }
    private var extraText = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_share)

        // A missing or non-String entry becomes empty, which selects the share call without the
        // extra argument.
        extraText = DataCache.instance.getCache().remove(getPackageNameKey()) as? String ?: ""

        val urlText = DataCache.instance.getCache().remove(getUrlDataKey()) as? String
        if (!urlText.isNullOrEmpty()) {
            if (extraText.isEmpty()) {
                ShareUtil.shareText(this, ContextHelper.getContext(this).getString(R.string.app_name), urlText)
            } else {
                ShareUtil.shareText(this, ContextHelper.getContext(this).getString(R.string.app_name), urlText, extraText)
            }
        } else {
            finish()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 10 is answered, with result code 999, before the activity closes.
        if (requestCode == 10) {
            setResult(getResultCode())
            finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
