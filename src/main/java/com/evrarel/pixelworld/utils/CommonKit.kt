/*
 * Keeps the two banners from a remote JSON config as singleton state and announces each on the app
 * event bus. updateAppConfig's callback parses bannerAd and dialogAd, stores each as a Banner,
 * then posts its event, so listeners can read the field once their event arrives.
 */
package com.evrarel.pixelworld.utils

import android.content.Context

import com.evrarel.pixelworld.bean.Banner
import com.evrarel.pixelworld.event.DialogBannerLoadedEvent
import com.evrarel.pixelworld.event.MapBannerLoadedEvent

import eventbus.AppEventBus
import network.HttpEngine

import org.json.JSONObject

object CommonKit {

    /**
     * Default config address; when the pixelworld.server system property is set, only this URL's
     * path is appended to that property's value instead.
     */
    private const val AD_MAIN_URL = "https://config.example/apps/pixelfun/config.json"
    var mapBanner: Banner? = null
        private set
    var dialogBanner: Banner? = null
        private set

    // Fetches the remote ad config and publishes the parsed banners on the event bus
    fun updateAppConfig(ctx: Context) {
        // The callback runs later on the main thread, so the parse errors are caught inside it.
        HttpEngine.get(System.getProperty("pixelworld.server")?.plus(java.net.URI(AD_MAIN_URL).path) ?: AD_MAIN_URL) { configJson: String? ->
            try {
                // A null response skips parsing, so no banner or event changes.
                configJson?.let {
                    val jsonObject = JSONObject(it)

                    if (jsonObject.has("bannerAd")) {
                        val bannerAdJson = jsonObject.getJSONObject("bannerAd")
                        val banner = bannerAdJson.getString("banner")
                        val pkgName = bannerAdJson.getString("pkgName")
                        val enable = bannerAdJson.getBoolean("enable")
                        // The map banner has no interval, so 0 is passed where dialogAd supplies
                        // IntervalDate.
                        mapBanner = Banner(banner, pkgName, 0, enable)
                        AppEventBus.instance.post("MAP_BANNER_LOADED", MapBannerLoadedEvent())
                    }

                    if (jsonObject.has("dialogAd")) {
                        val dialogAdJson = jsonObject.getJSONObject("dialogAd")
                        val banner = dialogAdJson.getString("banner")
                        val pkgName = dialogAdJson.getString("pkgName")
                        val intervalDate = dialogAdJson.getInt("IntervalDate")
                        val enable = dialogAdJson.getBoolean("enable")
                        dialogBanner = Banner(banner, pkgName, intervalDate, enable)
                        AppEventBus.instance
                            .post("DIALOG_BANNER_LOADED", DialogBannerLoadedEvent())
                    }
                }
            } catch (e: Exception) {
                // A missing key or wrong type throws here, leaving banners already set in place; a
                // bad dialogAd after a good bannerAd keeps mapBanner and its posted event.
                e.printStackTrace()
            }
                Unit
            }

    }


}
