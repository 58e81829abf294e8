/*
 * Runs the sign-in screen. If a Firebase user already exists, it logs in with that uid at once;
 * otherwise it shows a Google button and a guest button. The Google path gets a credential,
 * authenticates with Firebase, then calls loginWithUid. The guest path shows a warning dialog,
 * signs in anonymously, then calls loginWithUid. loginWithUid starts a spinner, loads the user
 * info and finishes with a result code for the caller, while onDestroy tears down the shared
 * scope, subscription and animator.
 */
package com.evrarel.pixelworld

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import app.binding.LoginBinding
import com.evrarel.pixelworld.base.BaseNoTitleActivity
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.ui.dialog.MessageDialogFragment
import com.evrarel.pixelworld.ui.dialog.alertFragment
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.toastOne
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import io.reactivex.disposables.Disposable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Acts as its own CoroutineScope, so each bare `launch` here runs on the main dispatcher of
 * `scope` and stops when onDestroy cancels it.
 */
class LoginActivity : BaseNoTitleActivity(), CoroutineScope {
    companion object {

    }

    private lateinit var binding: LoginBinding
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext
    private var authSubscription: Disposable? = null

    /**
     * Every finish call, including the early one in onCreate, gets the fade transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When this returns true, the activity finishes before `binding` is inflated; onDestroy
        // never reads `binding`, so that path does not touch the uninitialized property.
        if (redirectToLaunchIfRestored(savedInstanceState)) {
            finish()
            return
        }
        binding = LoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initView()
    }

    /**
     * Cancelling the scope stops a pending Google sign-in or its minimum-display delay. The
     * subscription is disposed so its callbacks cannot call finish or setResult after destruction,
     * and the endless spinner is stopped.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        authSubscription?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        rotationAnimator?.cancel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    @Subscribe(
        thread = EventThread.MAIN_THREAD,
        tags = [
            Tag("ACTION_USER_INFO_UPDATED")
        ]
    )
    fun userInfoUpdated(event: UserInfo.UserInfoUpdatedEvent) {

    }

    private fun initView() {
        binding.btnGoogle.visibility = View.GONE
        binding.btnTourist.visibility = View.GONE

        val firebaseuser = AuthManager.instance.getCurrentUser()
        // With an existing user, this is an auto-login: isButton=false selects the autologin
        // analytics, and showLoadingDialog=false uses the in-layout spinner instead of a dialog.
        if (firebaseuser != null) {
            // channel 4 marks an anonymous (guest) account
            val channel = if (AuthManager.instance.getCurrentUser()?.isAnonymous == true) 4 else 0
            loginWithUid(firebaseuser.uid, false, channel, false)
        } else {
            doAnalytics.logEvent("登录页_PV", null).logEventFacebook("login_pv", null)
            binding.btnGoogle.visibility = View.VISIBLE
            binding.btnTourist.visibility = View.VISIBLE
            binding.btnGoogle.setOnClickListener { onLoginClick() }
            binding.btnTourist.setOnClickListener { onGuestClick() }
        }

    }

    private fun onLoginClick() {
        SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
        doAnalytics.logEvent("login_click", null).logEventFacebook("login_click", null)
        doAnalytics.logEvent("登录页_登录", getAnalyticsBundle("渠道" to "2"))
            .logEventFacebook("login", getAnalyticsBundle("channel" to "2"))
        launch {
            // A null credential means no Google credential came back. Otherwise createFrom parses
            // its data into an ID token.
            val cred = AuthManager.instance.googleSignIn(this@LoginActivity, getString(R.string.default_web_client_id))
            if (cred != null) {
                val idTokenCredential = GoogleIdTokenCredential.createFrom(cred.data)
                handleGoogleSignIn(idTokenCredential.idToken)
            } else {
                toastOne(R.string.load_fail)
            }
        }

    }

    private suspend fun handleGoogleSignIn(token: String?) {
        showLoadingDialog { }
        val timeStarted = System.currentTimeMillis()
        // A null token makes `token!!` throw, and the catch turns it into the same load_fail toast
        // as a failed auth.
        try {
            val authResult = AuthManager.instance.firebaseAuthByGoogleWithTimeout(token!!)
            if (authResult?.user != null) {
                // Channel 2 tags the Google path, and isButton keeps its default of true. The
                // dialog shown above is still open, so loginWithUid does not show another one.
                loginWithUid(AuthManager.instance.getCurrentUserId()!!, true, 2)
            } else {
                toastOne(R.string.load_fail)
            }
        } catch (_: Throwable) {
            toastOne(R.string.load_fail)
        }

        // keep the loading dialog visible for at least one second
        val timeCost = System.currentTimeMillis() - timeStarted
        // For example, if auth took 300 ms, this waits 700 ms. If it took 1200 ms, it does not
        // wait.
        if (timeCost < 1000) {
            delay(1000 - timeCost)
        }
        // This runs on success too, so the dialog closes while the user info request started by
        // loginWithUid may still be pending.
        dismissLoadingDialog()
    }

    private var rotationAnimator: Animator? = null
    /**
     * channel defaults to 4 (guest), and isButton=false marks an automatic login. For example, a
     * stored Google account gives isButton=false and channel=0, which logs "autologin".
     */
    private fun loginWithUid(uid: String, showLoadingDialog: Boolean, channel: Int = 4, isButton: Boolean = true) {
        if (!isButton) {
            if (channel == 4) {
                doAnalytics.logEvent("guest_autologin", null).logEventFacebook("guest_autologin", null)
            } else {
                doAnalytics.logEvent("autologin", null).logEventFacebook("autologin", null)
            }
        }
        if (showLoadingDialog) {
            // Shows a dialog only if none is open. The dialog shown here is given a callback that
            // finishes the activity.
            if (!this.isLoadingDialogShowing()) {
                this.showLoadingDialog {
                    finish()
                }
            }
        } else {
            // In the auto-login case the buttons are hidden and the rotating image is shown
            // instead.
            dismissLoadingDialog()
            binding.btnGoogle.visibility = View.GONE
            binding.ivLoading.visibility = View.VISIBLE
        }

        // The rotation repeats forever (repeatCount -1) at one turn per 1500 ms. It is stored so
        // onDestroy can cancel it.
        val objectAnimator = ObjectAnimator.ofFloat(binding.ivLoading, "rotation", 0f, 360f)
        objectAnimator.apply {
            interpolator = LinearInterpolator()
            duration = 1500
            repeatCount = -1
            start()
        }
        rotationAnimator = objectAnimator

        GameProps.startSnapshotListener(uid)

        // On success the caller gets a result code and the screen closes. The failure callback
        // acts only when no current user info is held; if one is already held, a failed request
        // leaves the screen open.
        authSubscription = UserInfo.request(uid, {
            // 501 is returned only for a user-initiated login on an anonymous account. Google
            // logins and any auto-login return RESULT_OK.
            if (isButton && AuthManager.instance.getCurrentUser()?.isAnonymous == true) {
                setResult(501)
            } else {
                setResult(Activity.RESULT_OK)
            }

            finish()
        }) {
            if (UserInfo.getCurrUserInfo() == null) {
                if (channel == 4) {
                    doAnalytics.logEvent("guest_autologin_fail", null).logEventFacebook("guest_autologin_fail", null)
                } else {
                    doAnalytics.logEvent("autologin_fail", getAnalyticsBundle("渠道" to channel.toString()))
                        .logEventFacebook("autologin_fail", getAnalyticsBundle("渠道" to channel.toString()))
                }
                toastOne(R.string.network_error)
                // 101 tells the caller that the login failed for lack of network or user data.
                setResult(101)
                finish()

            }
        }
    }

    private fun onGuestClick() {
        SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
        doAnalytics.logEvent("login_click", null).logEventFacebook("login_click", null)
        doAnalytics.logEvent("游客_点击", null).logEventFacebook("guest_click", null)

        // The lambda receives the dialog itself as `this`, so it can attach its confirm and cancel
        // buttons.
        val dialog = alertFragment(
            R.string.dialog_tips,
            R.string.guest_warning
        ) { showGuestConfirmDialog(this) }

        dialog.show(supportFragmentManager, "guest_fragment")
    }

    private fun showGuestConfirmDialog(alertFragment: MessageDialogFragment) {
        // The second button accepts the warning and starts the anonymous sign-in; the first only
        // logs the cancel.
        alertFragment.setSecondButton(getString(R.string.confirm)) { onGuestWarningAgreed(alertFragment) }
        alertFragment.setFirstButton(getString(R.string.cancel)) { onGuestWarningCancelled(alertFragment) }
    }

    private fun onGuestWarningAgreed(dialog: MessageDialogFragment) {
        dialog.doAnalytics.logEvent("游客提示窗_同意", null).logEventFacebook("tip_guest_agree", null)
        signInAsGuest()
    }

    private fun onGuestWarningCancelled(dialog: MessageDialogFragment) {
        dialog.doAnalytics.logEvent("游客提示窗_取消", null).logEventFacebook("tip_guest_cancel", null)
    }

    /**
     * The loading dialog opens here and is closed on each failure branch. On success it stays open
     * for loginWithUid, which then skips showing its own dialog.
     */
    private fun signInAsGuest() {
        showLoadingDialog { }
        // This subscription is later overwritten by the user info request in loginWithUid, so
        // onDestroy disposes only the latest one.
        authSubscription = AuthManager.instance.signInAnonymously {
            // A null result is handled like a timeout: the dialog closes and a load_timeout toast
            // is shown.
            if (it == null) {
                dismissLoadingDialog()
                toastOne(R.string.load_timeout)
            } else if (it.isSuccessful) {
                doAnalytics.logEvent("登录页_登录结果", getAnalyticsBundle("结果" to "1"))
                    .logEventFacebook("login_result", getAnalyticsBundle("result" to "1"))
                doAnalytics.logEvent("guest_login_success", null).logEventFacebook("guest_login_success", null)
                loginWithUid(AuthManager.instance.getCurrentUserId()!!, true, 4
                )
            } else {
                doAnalytics.logEvent("登录页_登录结果", getAnalyticsBundle("结果" to "0"))
                    .logEventFacebook("login_result", getAnalyticsBundle("result" to "0"))
                dismissLoadingDialog()
                toastOne(R.string.load_timeout)
                // The failure reason is logged only when the exception carries a message.
                it.exception?.message?.let {
                    doAnalytics.logEvent("guest_login_fail", getAnalyticsBundle("信息" to it))
                        .logEventFacebook("guest_login_fail", getAnalyticsBundle("信息" to it))
                }
            }
        }
    }

}
