/*
 * Runs Google account linking inside a dialog. A caller sets the callbacks, then calls showDialog.
 * The Google button asks AuthManager for a Google credential in a coroutine. signIn then shows a
 * loading view and passes the ID token to linkWithGoogleToken. handleAuthTask turns the result
 * into a callback and decides whether the dialog closes. The close button and the back key both
 * run the cancel callback and dismiss the dialog. Callbacks are read when each event fires, so any
 * set before the user acts take effect.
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
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.toastOne
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import app.binding.DialogBindBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.ui.fragment.BaseLoadingDialogFragment

/**
 * Links a Google account through an ID token and reports the outcome through the cancel, success
 * and error callbacks. Work launched here runs on the main scope, which ends with the dialog.
 */
class BindDialog : BaseLoadingDialogFragment(), DialogInterface.OnKeyListener, CoroutineScope by MainScope() {

	/**
	 * Cleared in onDestroyView, so the view is not held after it is gone; later code reaches it
	 * only through safe calls.
	 */
	private var binding: DialogBindBinding? = null
    private var cancelCallback: (() -> Unit)? = null
    private var successCallback: (() -> Unit)? = null
    private var errorCallback: (() -> Unit)? = null
    private var token: String? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		binding = DialogBindBinding.inflate(inflater, container, false)
		return binding!!.root
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
		
		binding = null
	}

	override fun onDestroy() {
		super.onDestroy()
		// Stops a sign-in still running, so it does not go on for a dialog that is gone.
		cancel()
	}

	fun setToken(token: String?) {
    	this.token = token
	}

	fun setCancelCallback(callback: (() -> Unit)?) {
		this.cancelCallback = callback
	}

	fun setSuccessCallback(callback: (() -> Unit)?) {
		this.successCallback = callback
	}

	fun setErrorCallback(callback: (() -> Unit)?) {
		this.errorCallback = callback
	}

	/**
	 * commit() only schedules the add, so the dialog appears after this returns, not during the
	 * call.
	 */
	fun showDialog(manager: FragmentManager, tag: String) {
		manager.beginTransaction().apply {
			this.setTransition(FragmentTransaction.TRANSIT_NONE)
			this.add(this@BindDialog, tag)
			this.commit()
		}
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		// Routes hardware keys, the back key above all, to onKey.
		dialog?.setOnKeyListener(this)

		// Listeners are attached here, after onCreateView has set binding.
		binding?.googleButton?.setOnClickListener(this::onGoogleLoginClick)
		binding?.closeImage?.setOnClickListener(this::onCloseClick)

	}

	private fun onCloseClick(v: View) {
		SoundPoolPlayerUtil.playOld(activity, R.raw.sound_color)
		doAnalytics.logEvent("登录窗_关闭", null)
			.logEventFacebook("tip_login_close", null)
		// The cancel callback runs before the dismiss, while the dialog is still attached.
		cancelCallback?.invoke()
		dismissAllowingStateLoss()
	}

	private fun onGoogleLoginClick(v: View) {
		SoundPoolPlayerUtil.playOld(activity, R.raw.sound_color)
		// Runs on the main scope, so onDestroy can stop it; requireActivity throws if the dialog
		// has already been detached.
		launch {
			val authManager = AuthManager.instance
			val cx = requireActivity()
			val clientId = getString(R.string.default_web_client_id)
			// A null credential only shows a toast, and no callback fires; otherwise the
			// credential data is parsed for its ID token.
			authManager.googleSignIn(cx, clientId)?.let {
				signIn(GoogleIdTokenCredential.createFrom(it.data).idToken)
			} ?: toastOne(R.string.load_fail)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		when (requestCode) {
			9001 -> {
				try {
				} catch (e: ApiException) {
					toastOne(R.string.load_fail)
					Log.e("BindDialog", "google sign in fail:${e.statusCode}_${e.statusMessage}")
					doAnalytics.logEvent("登录窗_取消登录", getAnalyticsBundle("渠道" to "2"))
						.logEventFacebook("tip_login_cancel", getAnalyticsBundle("channel" to "2"))
				}
			}
		}
	}

	/**
	 * Hides the loading view first in every case, then chooses the outcome. A null task runs the
	 * error callback. Success logs analytics, runs the success callback and closes the dialog. A
	 * failure caused by a user collision, where the Google credential is already tied to another
	 * account, runs the error callback. Any other failure only shows a toast. After either failure
	 * the dialog stays open, and the exception text is logged to analytics.
	 */
	private fun handleAuthTask(task: Task<AuthResult>?) {

		dismissLoadingDialog()

		if (task == null) {
			errorCallback?.invoke()
		} else {
			if (task.isSuccessful) {
				doAnalytics.logEvent("登录窗_登录成功", getAnalyticsBundle("渠道" to "2"))
					.logEventFacebook("tip_login_success", getAnalyticsBundle("channel" to "2"))
				successCallback?.invoke()
				dismissAllowingStateLoss()
				Log.e("BindDialog", "linkWithCredential:success")
			} else {
				if (task.exception is FirebaseAuthUserCollisionException) {
					errorCallback?.invoke()
				} else {
					toastOne(R.string.load_fail)
				}

				Log.e("BindDialog", "linkWithCredential:failure = ${task.exception}")

				doAnalytics.logEvent("登录窗_登录失败", getAnalyticsBundle("渠道_信息" to "2_${task.exception}"))
					.logEventFacebook("tip_login_fail", getAnalyticsBundle("channel_msg" to "2_${task.exception}"))
			}
		}
	}

	private fun signIn(idToken: String) {

		// The catch covers only exceptions thrown while the link is being started; failures
		// reported later arrive in handleAuthTask.
		try {

			// Shown before linking starts; handleAuthTask hides it once the link reports back.
			showLoadingDialog { }
			val authManager = AuthManager.instance
			// Firebase linkWithCredential
			authManager.linkWithGoogleToken(idToken) {
				handleAuthTask(it)
			}

		} catch (e: ApiException) {
			// Google Sign In failed, update UI appropriately
			toastOne(R.string.load_fail)

			doAnalytics.logEvent("登录窗_登录失败", getAnalyticsBundle("渠道_信息" to "2_${e.statusCode}_${e.statusMessage}"))
				.logEventFacebook("tip_login_fail", getAnalyticsBundle("channel_msg" to "2_${e.statusCode}_${e.statusMessage}"))
		}
	}

	override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
		// Back acts like the close button but plays no sound and logs no analytics; returning true
		// stops the default dismiss.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelCallback?.invoke()
			dismissAllowingStateLoss()
			return true
		}

		return false
	}

	companion object
}
