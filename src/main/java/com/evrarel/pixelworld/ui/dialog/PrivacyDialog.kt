/*
 * Full-screen privacy consent dialog with agree and disagree buttons and a link that opens the
 * policy page in WebActivity. The launcher sets three optional callbacks before showing it. Each
 * button plays a sound, sets closedByButton, runs its own callback and dismisses, so onDismiss
 * then skips dismissCallback. Any other dismissal, such as a cancel, runs only dismissCallback.
 */
package com.evrarel.pixelworld.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.binding.PrivacyDialogBinding
import cache.DataCache
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.ui.activity.WebActivity
import com.evrarel.pixelworld.utils.doAnalytics

class PrivacyDialog : DialogFragment() {
    private var binding: PrivacyDialogBinding? = null
    private val dataBinding: PrivacyDialogBinding
        get() = binding!!

    /**
     * Plain fields, so they are not restored if the fragment is recreated from saved state; a
     * recreated dialog has all three null.
     */
    private var agreeCallback: (() -> Unit)? = null
    private var disagreeCallback: (() -> Unit)? = null
    private var dismissCallback: (() -> Unit)? = null

    // 通过按钮关闭时为 true，此时关闭不再回调 dismissCallback
    private var closedByButton = false

    /**
     * Title and address go into DataCache under WebActivity's key constants rather than into the
     * Intent as extras.
     */
    private fun onPrivacyClick(v: View) {
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)

        doAnalytics.logEvent("隐私政策_查看", null)
            .logEventFacebook("privacy_view", null)

        // Skipped entirely when getActivity() returns null.
        getActivity()?.apply {
            DataCache.instance.put(WebActivity.titleExtra, getString(R.string.privacy))
            DataCache.instance.put(WebActivity.webUrlExtra, "http://www.studio.example/best/privacy.html")
            startActivity(Intent(this, WebActivity::class.java))
        }
    }

    private fun onAgreeClick(v: View) {
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
        // Must be set before dismissing, because onDismiss reads it to decide whether to run
        // dismissCallback.
        closedByButton = true
        agreeCallback?.invoke()
        // The state-loss variant does not throw if the activity has already saved its state.
        dismissAllowingStateLoss()
    }

    private fun onDisagreeClick(v: View) {
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
        closedByButton = true
        disagreeCallback?.invoke()
        dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.also {
            // Removes the title bar; this has to happen before the dialog's content view is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Transparent background, zero decor padding and MATCH_PARENT sizing together let the
            // layout fill the whole screen.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.decorView.setPadding(0, 0, 0, 0)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        binding = PrivacyDialogBinding.inflate(inflater, container, false)
        return dataBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released with the view; dataBinding throws from here until the next onCreateView.
        binding = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!closedByButton) {
            dismissCallback?.invoke()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dataBinding.tvPrivacy.apply {
            // Assigning flags replaces every existing paint flag, so anti-aliasing has to be
            // switched back on afterwards.
            paint.flags = Paint.UNDERLINE_TEXT_FLAG
            paint.isAntiAlias = true
            setOnClickListener(::onPrivacyClick)
        }
        // Lets long policy text scroll inside its own view.
        dataBinding.tvContent.movementMethod = ScrollingMovementMethod.getInstance()
        dataBinding.btnAgree.setOnClickListener(::onAgreeClick)
        dataBinding.btnDisagree.setOnClickListener(::onDisagreeClick)
    }


    fun setAgreeCallback(callback: (() -> Unit)?) {
        agreeCallback = callback
    }

    fun setDisagreeCallback(callback: (() -> Unit)?) {
        disagreeCallback = callback
    }

    fun setDismissCallback(callback: (() -> Unit)?) {
        dismissCallback = callback
    }

    /**
     * Plain add with no transition. commit() runs asynchronously and throws if the activity has
     * already saved its state.
     */
    fun showDialog(manager: FragmentManager, tag: String) {
        val transaction = manager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        transaction.add(this, tag)
        transaction.commit()
    }

}
