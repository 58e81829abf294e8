/*
 * Shows a prompt that asks a guest to link a Google account before buying, or to close it. A click
 * on the Google button plays a sound and starts a coroutine that gets a Google credential from
 * AuthManager and reads its ID token. The token goes to linkWithIdToken, which shows a loading
 * dialog while AuthManager links it to the current user. The caller learns the outcome through
 * three callbacks: success, cancel (back key or close image) and account already in use. The
 * callbacks must be set before the dialog is shown through showDialog, because they are read when
 * the events fire.
 */
package com.evrarel.pixelworld.ui.dialog

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import app.ui.fragment.BaseLoadingDialogFragment
import app.binding.DialogBindBuyBinding

import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.toastOne
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuthUserCollisionException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Asks a guest to link a Google account before buying. Coroutines launched here run on the main
 * thread through MainScope, which ends with the dialog.
 */
class BuyBindDialog : BaseLoadingDialogFragment(), DialogInterface.OnKeyListener, CoroutineScope by MainScope() {

    companion object {
        private const val TAG = "BuyBindDialog"
    }

    private var _binding: DialogBindBuyBinding? = null
    /**
     * Valid only from onCreateView until onDestroy clears the backing field; any access outside
     * that span throws.
     */
    private val binding get() = _binding!!

    /**
     * A null callback means that outcome is ignored. The dialog still dismisses or stays open as
     * the handlers decide.
     */
    private var cancelCallback: (() -> Unit)? = null
    private var successCallback: (() -> Unit)? = null
    private var existingAccountCallback: (() -> Unit)? = null

    private var extra: String? = null

    fun setCancelCallback(callback: (() -> Unit)?) {
        cancelCallback = callback
    }

    fun setSuccessCallback(callback: (() -> Unit)?) {
        successCallback = callback
    }

    fun setExistingAccountCallback(callback: (() -> Unit)?) {
        existingAccountCallback = callback
    }

    fun setExtra(extra: String?) {
        this.extra = extra
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = DialogBindBuyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The key listener is set here so that the back key goes through onKey, which reports a
        // cancel, instead of only closing the dialog.
        dialog?.setOnKeyListener(this)

        binding.descText.text = getString(R.string.guest_buy_msg)
        // Lets a long guest message scroll inside its TextView.
        binding.descText.movementMethod = ScrollingMovementMethod.getInstance()
        binding.googleButton.setOnClickListener { onLoginClick(it) }
        binding.closeImage.setOnClickListener { onCloseClick(it) }
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Returning true consumes the back key, so the dialog closes only through this branch,
            // and the cancel callback runs before the dismiss.
            KeyEvent.KEYCODE_BACK -> {
                cancelCallback?.invoke()
                // Allowing state loss keeps the dismiss from throwing when it runs after the host
                // has saved its state.
                dismissAllowingStateLoss()
                true
            }
            else -> false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
        // Stops a sign-in still running, so it does not go on for a dialog that is gone.
        cancel()
    }

    /**
     * Adds the dialog with no transition animation. commit is asynchronous, so the dialog appears
     * when the transaction runs.
     */
    fun showDialog(manager: FragmentManager, tag: String) {
        val ft = manager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_NONE)
        ft.add(this, tag)
        ft.commit()
    }

    private fun onLoginClick(sender: View) {
        SoundPoolPlayerUtil.playOld(activity, R.raw.sound_color)
        launch {
            val credential =
                AuthManager.instance.googleSignIn(requireActivity(), getString(R.string.default_web_client_id))
            // A null credential ends the attempt with a failure toast. No link is tried and the
            // dialog stays open for another click.
            if (credential == null) {
                toastOne(R.string.load_fail)
                return@launch
            }

            // Parses the credential's data as a Google ID token credential, so that only its ID
            // token is passed on for linking.
            val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
            val idToken = googleIdTokenCredential.idToken
            linkWithIdToken(idToken)
        }
    }

    // Links the signed-in Google account to the current user.
    private fun linkWithIdToken(idToken: String) {
        try {
            // The loading dialog goes up before the link starts. The result callback dismisses it
            // first, whatever the result.
            showLoadingDialog { }
            AuthManager.instance.linkWithGoogleToken(idToken) { task ->
                dismissLoadingDialog()
                // A null task is reported the same way as a collision, through the
                // existing-account callback, and the dialog is left open.
                if (task == null) {
                    existingAccountCallback?.invoke()
                    return@linkWithGoogleToken
                }

                // On success the analytics events are logged, the caller is told, and then the
                // dialog dismisses itself.
                if (task.isSuccessful) {
                    doAnalytics.logEvent("游购提示窗_登录成功", getAnalyticsBundle("渠道" to "2"))
                        .logEventFacebook("guestbuy_login_success", getAnalyticsBundle("channel" to "2"))
                    successCallback?.invoke()
                    dismissAllowingStateLoss()
                    Log.e(TAG, "linkWithCredential:success")
                } else {
                    // A collision means the Google account is already linked elsewhere. Only the
                    // caller's existing-account callback runs; other errors show a failure toast.
                    if (task.exception is FirebaseAuthUserCollisionException) {
                        existingAccountCallback?.invoke()
                    } else {
                        toastOne(R.string.load_fail)
                    }

                    Log.e(TAG, "linkWithCredential:failure = ${task.exception}")
                    doAnalytics.logEvent("游购提示窗_登录失败", getAnalyticsBundle("渠道_信息" to "2_${task.exception}"))
                        .logEventFacebook("guestbuy_login_fail", getAnalyticsBundle("channel_msg" to "2_${task.exception}"))
                }
            }

        } catch (e: ApiException) {
            toastOne(R.string.load_fail)
        }
    }

    private fun onCloseClick(sender: View?) {
        SoundPoolPlayerUtil.playOld(activity, R.raw.sound_color)
        // Logs the close event without parameters, then reports a cancel before dismissing.
        doAnalytics.logEvent("游购提示窗_关闭", null).logEventFacebook("guestbuy_close", null)
        cancelCallback?.invoke()
        dismissAllowingStateLoss()
    }
}
