/*
 * Shows a prompt that links a Google account to the current user. It signs in the same way as the
 * guest purchase prompt, but reports results with toasts instead of analytics. A click on the
 * Google button plays a sound, gets a Google credential from AuthManager in a main-thread
 * coroutine, and passes its ID token to linkWithIdToken behind a loading dialog. Only two outcomes
 * reach the caller: success, and cancel through the back key or the close button. An account
 * already in use shows a toast and leaves the dialog open.
 */
package com.evrarel.pixelworld.ui.dialog

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import app.ui.fragment.BaseLoadingDialogFragment
import app.binding.MergeBinding

import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.toastOne
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuthUserCollisionException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MergeDialog : BaseLoadingDialogFragment(), DialogInterface.OnKeyListener, CoroutineScope by MainScope() {

    companion object {
        private const val TAG = "MergeDialog"
    }

    private var _binding: MergeBinding? = null
    /**
     * Valid only from onCreateView until onDestroyView clears it. The view is released with the
     * fragment's view while the fragment itself may live on.
     */
    private val binding get() = _binding!!

    private var cancelCallback: (() -> Unit)? = null
    private var successCallback: (() -> Unit)? = null

    fun setCancelCallback(callback: (() -> Unit)?) {
        cancelCallback = callback
    }

    fun setSuccessCallback(callback: (() -> Unit)?) {
        successCallback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = MergeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Routes the back key through onKey so that closing the dialog this way also reports a
        // cancel.
        dialog?.setOnKeyListener(this)
        binding.googleButton.setOnClickListener { onLoginClick(it) }
        binding.closeButton.setOnClickListener { onCloseClick(it) }
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Consumes the back key, so the cancel callback runs and the dialog dismisses even if
            // state was already saved.
            KeyEvent.KEYCODE_BACK -> {
                cancelCallback?.invoke()
                dismissAllowingStateLoss()
                true
            }
            else -> false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a sign-in still running, so it does not go on for a dialog that is gone.
        cancel()
    }

    /**
     * Adds the dialog with no transition animation. commit runs later, so the dialog is not shown
     * yet when this returns.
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
                AuthManager.getInstance().googleSignIn(requireActivity(), getString(R.string.default_web_client_id))
            // Without a credential there is nothing to link. The user sees a failure toast and can
            // try again.
            if (credential == null) {
                toastOne(R.string.load_fail)
                return@launch
            }

            // Reads the ID token out of the credential's data for the link call.
            val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
            val idToken = googleIdTokenCredential.idToken
            linkWithIdToken(idToken)
        }
    }

    // Links the signed-in Google account to the current user.
    private fun linkWithIdToken(idToken: String) {
        try {
            // Loading stays up until the link result callback, or the catch below, dismisses it.
            showLoadingDialog { }
            AuthManager.getInstance().linkWithGoogleToken(idToken) { task ->
                dismissLoadingDialog()
                // A null task only clears the loading dialog. The caller is not told anything and
                // the dialog stays open.
                if (task == null) {
                    return@linkWithGoogleToken
                }

                // On success a toast confirms the link, the caller's success callback runs, and
                // the dialog closes.
                if (task.isSuccessful) {
                    toastOne(R.string.msg_link_account_success)
                    successCallback?.invoke()
                    dismissAllowingStateLoss()
                } else {
                    Log.e(TAG, task.exception.toString())
                    // A collision shows an account-exists toast rather than a generic failure. In
                    // both cases the dialog stays open.
                    if (task.exception is FirebaseAuthUserCollisionException) {
                        toastOne(R.string.tip_account_exist)
                    } else {
                        toastOne(R.string.load_fail)
                    }
                }
            }

        } catch (e: ApiException) {
            // A synchronous ApiException gets a failure toast and also clears the loading dialog,
            // since no result callback will arrive to do it.
            toastOne(R.string.load_fail)
            dismissLoadingDialog()
        }
    }

    private fun onCloseClick(sender: View?) {
        SoundPoolPlayerUtil.playOld(activity, R.raw.sound_color)
        // Closing reports a cancel to the caller before the dialog dismisses.
        cancelCallback?.invoke()
        dismissAllowingStateLoss()
    }
}
