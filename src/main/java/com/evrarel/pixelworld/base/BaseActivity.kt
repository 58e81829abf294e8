/*
 * Supplies shared behaviour for the app's activities: immersive full-screen system UI, starts
 * without a transition, a fade on finish, one reusable loading dialog, and redirects back to
 * LaunchActivity. In onCreate it sends signed-out users to LaunchActivity, then registers an
 * anonymous RxBus subscriber so that a VERSION_LOADED event runs checkForceUpdate on the main
 * thread. The resumed flag, kept by onPause and onResume, decides whether the forced-update dialog
 * may appear, while LoginActivity closes with result 10 instead. Both update-dialog buttons
 * restart LaunchActivity in a cleared task with ARGS_EXIT_APP set, and the update button opens the
 * store listing first.
 */
package com.evrarel.pixelworld.base

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import app.version.Version
import com.evrarel.pixelworld.LaunchActivity
import com.evrarel.pixelworld.LoginActivity
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.bean.ForceVersion
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.store.VersionStore
import com.evrarel.pixelworld.ui.activity.WebActivity
import com.evrarel.pixelworld.ui.dialog.LoadingDialogFragment
import com.evrarel.pixelworld.ui.dialog.MessageDialogFragment
import com.evrarel.pixelworld.ui.dialog.alertFragment
import com.evrarel.pixelworld.utils.openAppInPlayStore
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import helper.ContextHelper
import eventbus.AppEventBus

@SuppressLint("Registered")
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Only one loading dialog is tracked. showLoadingDialog dismisses the previous one before
     * replacing this reference.
     */
    private var loadingDialog: LoadingDialogFragment? = null
    private var busSubscriber: Any? = null
    private var updateDialogShowing = false
    /**
     * Starts true, so a version event delivered before the first onResume still counts as
     * foreground and can show the update dialog.
     */
    private var resumed = true

    private fun shouldDismissOnStop(): Boolean = false

    /**
     * Returns true and starts LaunchActivity in a fresh, cleared task when the activity is being
     * recreated from saved state. A null bundle, as on a normal first launch, returns false and
     * starts nothing.
     */
    protected fun redirectToLaunchIfRestored(savedInstanceState: Bundle?) : Boolean {
        val needRedirect = savedInstanceState != null
        if (needRedirect) {
            //redirect to launch activity
            Log.i("BaseActivity", "savedInstanceState = null -> base")
            val intent =
                Intent(applicationContext, LaunchActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ContextHelper.getContext(this).startActivity(intent)
        }
        return needRedirect
    }

    private fun hideSystemUi() {
        // Fullscreen plus hidden navigation with immersive sticky lets the bars reappear briefly
        // on a swipe and then hide again.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // remove the actual nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
    }

    protected fun checkForceUpdate(version: ForceVersion) {
        // Compared field by field as numbers: "1.4.31" and "1.10.0" trigger it, "1.4.30" and
        // "1.4.4" do not. A version that does not parse triggers nothing.
        if ((Version.parse(version.version) ?: return) > Version(1, 4, 30)) {
            // LoginActivity shows no dialog. It sets result code 10 and closes itself.
            if (this is LoginActivity) {
                setResult(10)
                this.finish()
            } else if (this is LaunchActivity || resumed) {
                updateDialogShowing = true
                val dialogFragment =
                    alertFragment(R.string.dialog_tips, R.string.dialog_msg_update, false) {
                        configureUpdateAlert(this@BaseActivity, this)
                    }
                dialogFragment.showDialog(supportFragmentManager, "version_fragment")
            }
        }
    }

    /**
     * The launch, login and web screens are exempt. Any other activity with no signed-in user
     * restarts at LaunchActivity in a cleared task.
     */
    fun redirectToLaunchIfLoggedOut() {
        val needRedirect = this !is LaunchActivity
                && this !is LoginActivity
                && this !is WebActivity
                && !AuthManager.instance.isSignedIn()

        if (needRedirect) {
            //redirect to launch activity
            val intent =
                Intent(this, LaunchActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }

    /**
     * Does nothing when no dialog was shown or it is no longer visible. Dismissing with state loss
     * allowed lets this run even after onSaveInstanceState.
     */
    fun dismissLoadingDialog() {
        loadingDialog?.also {
            if (it.isVisible) {
                it.dismissAllowingStateLoss()
            }
        }
    }

    protected fun isUpdateDialogShowing(): Boolean {
        return updateDialogShowing
    }

    fun isLoadingDialogShowing(): Boolean {
        return loadingDialog?.isVisible ?: false
    }

    /**
     * mode is passed unchanged to LoadingDialogFragment.newInstance, and onCancel becomes the
     * dialog's cancel callback.
     */
    fun showLoadingDialog(mode: Int = 1, onCancel: (() -> Unit)? = null) {
        dismissLoadingDialog()

        loadingDialog = LoadingDialogFragment.newInstance(mode).also {
            it.setCancelCallback(onCancel)
            it.showDialog(supportFragmentManager, "loadingDialog")
        }
    }

    companion object {

        private fun configureUpdateAlert(
            activity: BaseActivity,
            alertFragment: MessageDialogFragment
        ) {

            val openStore = ContextHelper.getContext(alertFragment).getString(R.string.dialog_update)
            alertFragment.setSecondButton(openStore) {
                openStoreAndExit(activity, alertFragment, it)
            }

            val exitText = ContextHelper.getContext(alertFragment).getString(R.string.dialog_exit)
            alertFragment.setFirstButton(exitText) {
                exitApp(activity)
            }
        }

        private fun openStoreAndExit(
            activity: BaseActivity,
            alertFragment: MessageDialogFragment,
            dialog: MessageDialogFragment
        ) {
            // The store listing opened is the one for this app's own package name.
            val packageName = ContextHelper.getContext(alertFragment).packageName
            activity.openAppInPlayStore(packageName)

            val intent = Intent(activity, LaunchActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // Uses the same flags and extra as exitApp, so leaving through the store ends the same
            // way as pressing exit.
            intent.putExtra("ARGS_EXIT_APP", true)
            activity.startActivity(intent)
        }

        private fun exitApp(activity: BaseActivity) {
            val intent = Intent(activity, LaunchActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtra("ARGS_EXIT_APP", true)
            activity.startActivity(intent)
        }

    }

    override fun finish() {
        super.finish()
        // The fade also applies to finish calls made from subclasses and from checkForceUpdate.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate. The redirect does not finish this activity, but the
        // clear-task flag removes it along with the rest of the task.
        redirectToLaunchIfLoggedOut()

        hideSystemUi()

        // An anonymous object carries the @Subscribe method, so the bus scans that object rather
        // than the activity itself.
        busSubscriber = object : Any() {
            @Subscribe(
                tags = [Tag("VERSION_LOADED")],
                thread = EventThread.MAIN_THREAD
            )
            fun versionLoaded(event: VersionStore.VersionEvent) = checkForceUpdate(event.version)
        }

        RxBus.get().register(busSubscriber)
        AppEventBus.instance.register(this)
        super.onCreate(savedInstanceState)

        // On Android 9 and above, the window is kept out of the display cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            window.attributes = attributes
        }

    }

    override fun onDestroy() {
        AppEventBus.instance.unregister(this)
        busSubscriber?.also { AppEventBus.instance.unregister(it) }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up is treated as back navigation and reported as handled. Other items fall through
            // to the superclass.
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onStop() {
        super.onStop()
        if (shouldDismissOnStop()) {
            dismissLoadingDialog()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on each focus change, such as after a dialog closes, because the system can
        // clear these flags when it shows the bars.
        hideSystemUi()
    }

    /**
     * This override also covers the redirect and exit intents started in this class, so they open
     * without animation.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransition(
            0,
            0
        ) // to disable opening transition animation of the new Activity
    }

}
