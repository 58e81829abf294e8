/*
 * Shows a privacy consent dialog that also lets the user switch background music and sound effects
 * on or off. onCreateView inflates the view, then onActivityCreated sets the icons from saved
 * preferences and wires the buttons, so listeners exist only once the binding does. Agree, refuse
 * and later each play a click sound, run their optional callback and dismiss with state loss
 * allowed. The music and sound toggles flip a stored boolean that defaults to true and update the
 * icon, and the music toggle also posts a command on AppEventBus.
 */
package com.evrarel.pixelworld.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.ui.fragment.BaseLoadingDialogFragment
import app.binding.DialogPrivacyBinding
import eventbus.AppEventBus
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.RI
import event.MusicCommand

class PrivacySettingsDialog : BaseLoadingDialogFragment(), DialogInterface.OnKeyListener {
    /**
     * Cleared in onDestroyView, so every access outside onCreateView goes through safe calls.
     */
    private var binding: DialogPrivacyBinding? = null

    var onAgree: (() -> Unit)? = null
    var onRefuse: (() -> Unit)? = null
    var onLater: (() -> Unit)? = null
    /**
     * Time of the last accepted music toggle; it starts at 0, so the first tap is never ignored.
     */
    private var lastClickTime: Long = 0

    /**
     * Both preference keys default to true, so with nothing saved yet the on icons show.
     */
    private fun updateMusicIcon() {
        if (RI.loadOptionBoolean(requireContext(), "SP_KEY_MUSIC", true)) {
            binding?.musicIcon?.setImageResource(R.drawable.icon_music)
        } else {
            binding?.musicIcon?.setImageResource(R.drawable.icon_music_off)
        }
    }

    private fun updateSoundIcon() {
        if (RI.loadOptionBoolean(requireContext(), "SP_KEY_SOUND", true)) {
            binding?.soundIcon?.setImageResource(R.drawable.icon_voice)
        } else {
            binding?.soundIcon?.setImageResource(R.drawable.icon_voice_off)
        }
    }

    private fun toggleMusic() {
        val currentTime = System.currentTimeMillis()
        // Debounce, e.g. a tap 400 ms after the last accepted one returns before any sound or
        // state change.
        if (currentTime - lastClickTime < 1000) return
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
        lastClickTime = currentTime

        // status is the old value and its negation is saved, so the branch below handles music
        // just turned on (!status) or just turned off.
        val status = RI.loadOptionBoolean(requireContext(), "SP_KEY_MUSIC", true)
        RI.savePrefs(requireContext(), "SP_KEY_MUSIC", !status)
        
        if (!status) {
            binding?.musicIcon?.setImageResource(R.drawable.icon_music)
            // On and off post different MusicCommand values on the same MUSIC_PLAY_PAUSE channel
            // for the listener to act on.
            AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(0, 1))
        } else {
            AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(0, 0, false, true))
            binding?.musicIcon?.setImageResource(R.drawable.icon_music_off)
        }
    }

    /**
     * Same flip as toggleMusic but with no time check; turning sound off also calls
     * SoundPoolPlayerUtil.release.
     */
    private fun toggleSound() {
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)

        val status = RI.loadOptionBoolean(requireContext(), "SP_KEY_SOUND", true)
        RI.savePrefs(requireContext(), "SP_KEY_SOUND", !status)
        
        if (!status) {
            binding?.soundIcon?.setImageResource(R.drawable.icon_voice)
        } else {
            binding?.soundIcon?.setImageResource(R.drawable.icon_voice_off)
            SoundPoolPlayerUtil.release()
        }
    }

    fun showDialog(manager: FragmentManager, tag: String) {
        manager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_NONE)
            add(this@PrivacySettingsDialog, tag)
            commit()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Registers this class as the dialog's key listener so the back key goes through onKey.
        dialog?.setOnKeyListener(this)
        updateMusicIcon()
        updateSoundIcon()
        binding?.agreeButton?.setOnClickListener {
            SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
            this.onAgree?.invoke()
            // dismissAllowingStateLoss lets the dialog close even after the host's state has been
            // saved.
            dismissAllowingStateLoss()
        }
        binding?.musicIcon?.setOnClickListener {
            toggleMusic()
        }
        binding?.soundIcon?.setOnClickListener {
            toggleSound()
        }
        binding?.refuseButton?.setOnClickListener {
            SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
            this.onRefuse?.invoke()
            dismissAllowingStateLoss()
        }
        binding?.laterButton?.setOnClickListener {
            SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
            this.onLater?.invoke()
            dismissAllowingStateLoss()
        }
    }

    /**
     * Hides the status and navigation bars with immersive sticky and stable-layout flags for as
     * long as the dialog's decor view shows.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            var visibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            visibility = visibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            visibility = visibility or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            visibility = visibility or View.SYSTEM_UI_FLAG_LOW_PROFILE
            visibility = visibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            visibility = visibility or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            window?.decorView?.systemUiVisibility = visibility
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogPrivacyBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * Drops the binding so the destroyed view hierarchy is not held, and later calls see null.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    // The back key is handled like the agree button.
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back key; every other key returns false and gets default
        // handling.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                onAgree?.invoke()
                dismissAllowingStateLoss()
                return true
            }
            else -> false
        }
    }

    companion object
}
