/*
 * Shows a web page in an embedded WebView, with its title and URL taken from the shared DataCache
 * instead of the launching Intent. A caller must store both values under titleExtra and
 * webUrlExtra before starting the activity, and each launch removes them. Pages load with
 * JavaScript on and caching off, and mailto links go to an email action instead.
 */
package com.evrarel.pixelworld.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import cache.DataCache
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.base.BaseNoTitleActivity
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.CommonUtil
import app.binding.WebBinding
import helper.ContextHelper

class WebActivity : BaseNoTitleActivity() {

	private lateinit var binding: WebBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

		// remove both reads and clears the entry, so a second launch without fresh values gets
		// null; a missing or non-String value leaves the title blank.
		val title = DataCache.instance.getCache().remove(TITLE_EXTRA) as? String
		val url = DataCache.instance.getCache().remove(WEB_URL_EXTRA) as? String
		binding = WebBinding.inflate(layoutInflater)
		setContentView(binding.root)

		binding.tvTitle.text = title
		binding.btnBack.setOnClickListener(this::onBackClick)

		binding.webView.webViewClient = object : WebViewClient() {
			override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
				// Only mailto links are intercepted; any other URL falls through to the default
				// handling at the end.
				if (url != null && url.startsWith("mailto:")) {
					// This one fixed support link is answered by CommonUtil.sendSupportEmail with
					// the address from resources, not by the raw link.
					if (url == "mailto:support@mail.example") {
						CommonUtil.sendSupportEmail(ContextHelper.getApplication(this), getString(R.string.domo_support_email))
						return true
					} else {
						val email = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
						// If no app can handle SENDTO, the link falls through to the default
						// handling instead of failing.
						if (email.resolveActivity(packageManager) != null) {
							startActivity(email)
							return true
						}
					}
				}

				return super.shouldOverrideUrlLoading(view, url)
			}
		}

		binding.webView.webChromeClient = WebChromeClient()
		binding.webView.settings.apply{
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptEnabled = true
		}

		// With no URL in the cache, the WebView stays empty.
		if (url != null) {
			binding.webView.loadUrl(url)
		}
	}

	private fun onBackClick(v: View) {
		SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
		onBackPressed()
	}

	companion object {
		/**
		 * The class-name prefix keeps these keys apart from other entries in the shared cache.
		 */
		private val TITLE_EXTRA = WebActivity::class.java.name + ".title"
		private val WEB_URL_EXTRA = WebActivity::class.java.name + ".weburl"

        val titleExtra: String
            get() = TITLE_EXTRA

        val webUrlExtra: String
            get() = WEB_URL_EXTRA
    }
}
