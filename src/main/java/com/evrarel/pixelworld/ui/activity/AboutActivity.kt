/*
 * Fills the about screen with the app version, website, support contact, user agreement, social
 * links and the signed-in user's uid, and plays the click sound on each tap. It also drives the
 * background music over the bus: onResume sends MUSIC_PLAY_PAUSE with 1 and onPause sends it with
 * 0. onPause skips that send when the screen is being left by the back button or a back press.
 */
package com.evrarel.pixelworld.ui.activity

import android.content.Intent
import android.os.Bundle
import cache.DataCache
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.base.BaseNoTitleActivity
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.getVersionName
import com.evrarel.pixelworld.utils.openBrowser
import com.evrarel.pixelworld.utils.openFacebook
import com.evrarel.pixelworld.utils.openTwitter
import helper.ContextHelper
import app.binding.ActivityAboutBinding
import eventbus.AppEventBus
import event.MusicCommand

class AboutActivity : BaseNoTitleActivity() {
    private lateinit var binding: ActivityAboutBinding
    /**
     * Cleared by both back paths just before the pause they cause, and set again in onPause so any
     * later pause sends its command.
     */
    private var shouldPauseMusic = true

    private fun setupViews() {
        binding.tvVersion.text =
            ContextHelper.getContext(this)
                .getString(R.string.more_version_msg, getVersionName())
        binding.tvWebsite.text = getString(R.string.domo_website)
        binding.tvWebsite.setOnClickListener { _ ->
            SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
            openBrowser(binding.tvWebsite.text.toString())
        }
        binding.tvEmail.text = getString(R.string.more_contact)
        binding.tvEmail.setOnClickListener { _ ->
            SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
            CommonUtil.sendSupportEmail(ContextHelper.getContext(this), "support@mail.example")
        }
        binding.tvUserAgreement.text = getString(R.string.agreement)
        binding.tvUserAgreement.setOnClickListener { _ ->
            SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
            // WebActivity takes its title and URL from DataCache, so both puts must happen before
            // startActivity.
            DataCache.instance.put(WebActivity.titleExtra, binding.tvUserAgreement.text.toString())
            // Devices whose locale country is "CN" get the Chinese agreement page; all others get
            // the default page.
            DataCache.instance.put(
                WebActivity.webUrlExtra, if (resources.configuration.locale.country == "CN") {
                    "file:///android_asset/user_agreement_cn.html"
                } else {
                    "file:///android_asset/user_agreement.html"
                }
            )
            val intent = Intent(ContextHelper.getContext(this), WebActivity::class.java)
            startActivity(intent)
        }
        binding.ivFacebook.setOnClickListener { _ ->
            SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
            openFacebook(getString(R.string.url_facebook))
        }
        binding.ivTwitter.setOnClickListener { _ ->
            SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
            openTwitter(getString(R.string.url_twitter))
        }
        // When no user is signed in, the uid is shown empty.
        binding.tvUid.text = getString(
            R.string.uid, AuthManager.instance.currentUser?.uid ?: ""
        )
        binding.btnBack.setOnClickListener { _ ->
            shouldPauseMusic = false
            SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
            finish()
        }
    }

    override fun onBackPressed() {
        shouldPauseMusic = false
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupViews()
    }

    override fun onPause() {
        if (shouldPauseMusic) {
            AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(0, 0))
        }
        // Reset after the check so that a pause caused by opening WebActivity still sends the
        // pause command.
        shouldPauseMusic = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(0, 1))
    }
}
