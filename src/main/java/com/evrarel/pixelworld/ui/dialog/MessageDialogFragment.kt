/*
 * Builds a general alert dialog whose content, title, buttons and back-key behaviour are set
 * through setters before it is shown. initViews uses either the built-in alert content, filled
 * from a string resource or plain text, or a custom layout handed to onContentReady. It then shows
 * each button only if its text was set. The close image and the first button run firstAction. The
 * second button runs secondAction with the dialog itself, and every click path ends in dismiss. A
 * key listener installed in onCreateDialog makes the back key do nothing while
 * setBackCancelable(false) is in effect.
 */
package com.evrarel.pixelworld.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import app.binding.IncludeAlertContentBinding

import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil

class MessageDialogFragment: CommonDialog() {

    /**
     * 0 means no resource, and then messageText is shown.
     */
    private var messageRes: Int = 0
    private var titleRes: Int = 0
    private var messageText: String? = null
    private var showSecondary: Boolean = false
    private var cancelable = true
    private var secondButtonText: String? = null
    private var firstButtonText: String? = null
    /**
     * Null selects the built-in alert content; any other value is inflated into contentLayout
     * instead.
     */
    private var layoutRes: Int? = null
    private var secondButtonColor: Int? = null
    private var onContentReady: ((FrameLayout) -> Unit)? = null
    private var firstAction: (() -> Unit)? = null
    private var secondAction: ((MessageDialogFragment) -> Unit)? = null

    /**
     * The close image runs the same firstAction as the first button, so both close paths share one
     * callback.
     */
    private fun onCloseClick(v: View) {
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
        firstAction?.invoke()
        dismiss()
    }

    /**
     * Bound to cancelButton, which displays firstButtonText.
     */
    private fun onConfirmClick(v: View) {
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
        firstAction?.invoke()
        dismiss()
    }

    /**
     * Hands the dialog to the callback, then dismisses it whatever the callback did.
     */
    private fun onActionClick(v: View) {
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
        secondAction?.invoke(this)
        dismiss()
    }

    // Consumes the back key while the dialog is not cancelable
    private fun shouldHandleBack(di: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK && !cancelable
    }

    /**
     * A null onClicked still shows the button; a tap then only plays the sound and dismisses.
     */
    fun setFirstButton(buttonText: String, onClicked: (() -> Unit)? = null) {
        this.firstButtonText = buttonText
        this.firstAction = onClicked
    }

    fun setSecondButton(buttonText: String, textColor: Int? = null, onClicked: ((MessageDialogFragment) -> Unit)? = null) {
        this.secondButtonText = buttonText
        this.secondButtonColor = textColor
        this.secondAction = onClicked
    }

    fun setBackCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
    }

    fun setMessageRes(messageRes: Int) {
        this.messageRes = messageRes
    }

    fun setTitleRes(titleRes: Int) {
        this.titleRes = titleRes
    }

    // Allows state loss: the update alert is added to a LaunchActivity stopped under the login screen.
    fun showDialog(manager: FragmentManager, tag: String) {
        manager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_NONE)
            add(this@MessageDialogFragment, tag)
        }.commitAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The key listener returns shouldHandleBack's result, and returning true consumes the key,
        // so back is ignored only when cancelable is false.
        return super.onCreateDialog(savedInstanceState).apply { setOnKeyListener { di, code, event ->
            shouldHandleBack(di, code, event)
        } }
    }
    override fun initViews(contentView: View) {
        super.initViews(contentView)
        if (layoutRes == null) {
            val bindContent = IncludeAlertContentBinding.inflate(LayoutInflater.from(activity), contentLayout, false).apply { contentLayout.addView(root) }
            bindContent.tvDesc.movementMethod = ScrollingMovementMethod.getInstance()
            // A non-zero messageRes takes precedence over messageText.
            if (messageRes != 0) {
                bindContent.tvDesc.setText(messageRes)
            } else {
                bindContent.tvDesc.text = messageText
            }
            if (titleRes != 0) {
                bindContent.tvTitle.setText(titleRes)
            }
        } else {
            contentLayout.addView(LayoutInflater.from(activity).inflate(layoutRes!!, contentLayout, false))
            // The callback receives the container, not the inflated custom view, which is its last
            // child.
            contentLayout
                .also { onContentReady?.invoke(it) }
        }
        // A button appears only when its text was set; isGone removes it from the layout so it
        // takes no space.
        if (firstButtonText != null) {
            cancelButton.isVisible = true
            cancelButton.text = firstButtonText
        } else {
            cancelButton.isGone = true
        }
        // The close image is shown only when showSecondary is true.
        closeImage.isVisible = showSecondary
        closeImage.setOnClickListener { onCloseClick(it) }
        if (secondButtonText != null) {
            okButton.isVisible = true
            okButton.text = secondButtonText
        } else {
            okButton.isGone = true
        }
        cancelButton.setOnClickListener { onConfirmClick(it) }
        okButton.setOnClickListener { onActionClick(it) }
    }


}
