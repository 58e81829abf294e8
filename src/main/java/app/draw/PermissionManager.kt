/*
 * Checks and requests Android runtime permissions through one shared instance. checkPermission
 * stores the caller's callback under request code 1111 and starts PermissionActivity with that
 * code. requestPermissionByCode maps a code to a system permission request.
 * onRequestPermissionsResult then looks up the stored callback, reports the outcome, finishes the
 * activity and drops the callback. A denial for which the system would not show a rationale opens
 * a dialog instead, offering to give up or to open the app's settings.
 */
package app.draw

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.base.BaseActivity
import com.evrarel.pixelworld.ui.activity.PermissionActivity
import com.evrarel.pixelworld.ui.dialog.showPermissionDialog
import java.util.Collections

/**
 * 权限统一管理器
 *
 */
class PermissionManager private constructor() {

    /**
     * Callbacks waiting for a result, keyed by request code; checkPermission only stores under
     * 1111, and a new request replaces an earlier one under the same code.
     */
    private val callbacks = Collections.synchronizedMap(hashMapOf<Int, PermissionCallback?>())

    companion object {

        private var instance: PermissionManager? = null

        // Created on first call and reused afterwards.
        fun getInstance(): PermissionManager {
            if (instance == null) instance = PermissionManager()
            return instance!!
        }

        // Opens the system details screen for this app's package; NEW_TASK lets it start outside
        // the caller's task.
        fun openAppSettings(ctx: Activity) {
            ctx.startActivity(Intent().apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", ctx.packageName, null)
            })
        }

    }

    interface PermissionCallback {
        fun onResult(granted: Boolean)
    }

    /**
     * Starts PermissionActivity with the request code and music index as extras. NEW_TASK is
     * needed because context need not be an Activity, and the screen is kept out of recents.
     */
    private fun startPermissionActivity(
        context: Context,
        requestCode: Int,
        musicIndex: Int?,
    ) {
        context.startActivity(Intent(context, PermissionActivity::class.java).apply {
            putExtra("key_extra", requestCode)
            putExtra("key_music_index", musicIndex)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        })
    }

    /**
     * 检测读写权限
     *
     * @return 是否已有权限
     */
    fun checkPermission(
        context: Context,
        musicIndex: Int,
        callback: PermissionCallback,
        onRealRequest: (() -> Unit)? = null,
        isRequest: Boolean = true,
    ): Boolean {
        // From Android 11 (API 30) on, WRITE_EXTERNAL_STORAGE is not checked and the call counts
        // as granted at once.
        val whetherNeedPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
        if (whetherNeedPermission && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // With isRequest false, a missing permission is only reported as denied; otherwise
            // onRealRequest fires before the activity starts and the callback waits in callbacks.
            // Either way false is returned, so a later grant reaches the caller only through the
            // callback.
            if (isRequest) {
                onRealRequest?.invoke()
                // 1111 为读写权限的请求代码
                callbacks[1111] = callback
                startPermissionActivity(context, 1111, musicIndex)
            } else {
                callback.onResult(false)
            }
            return false
        }
        // Granted or not needed: the callback is called synchronously before returning true.
        callback.onResult(true)
        return true
    }


    /**
     * 通过请求代码请求权限
     *
     * @param activity 活动
     * @param requestCode 请求代码
     */
    fun requestPermissionByCode(
        activity: Activity,
        requestCode: Int,
    ) {
        // Codes other than 1111 to 1115 request nothing.
        when (requestCode) {
            1111 -> {
                requestStoragePermission(activity)
            }

            1112 -> {
                requestAudioStoragePermission(activity)
            }

            1113 -> {
                requestCameraPermission(activity)
            }

            1114 -> {
                requestLocationPermission(activity)
            }

            1115 -> {
                requestCallPhonePermission(activity)
            }
        }
    }

    /**
     * 权限结果输出
     *
     * @return 成功或者失败
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // An empty grantResults, as for a cancelled request, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // Only codes stored by checkPermission have a callback here; for any other code the
        // activity is just finished.
        val callback = callbacks[requestCode]
        if (callback != null) {
            if (!granted) {
                // Only the first permission decides which path a denial takes; an interrupted
                // request (no permissions) takes the first path.
                val shouldShowForegroundPermission = permissions.isEmpty() ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        permissions[0]
                    )
                if (shouldShowForegroundPermission) {
                    activity.finish()
                    callback.onResult(granted)
                } else {
                    // The dialog decides when to finish the activity and report false. It holds
                    // the callback itself, so removing it from the map below does not affect it.
                    showRationaleDialog(activity, requestCode, callback)
                }
            } else {
                activity.finish()
                callback.onResult(granted)
            }
            // The entry is dropped after every result, so a repeated result for the same code only
            // finishes the activity.
            if (callbacks.containsKey(requestCode)) {
                callbacks.remove(requestCode)
            }
        } else {
            activity.finish()
        }

        return granted
    }

    private fun requestCallPhonePermission(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity, arrayOf(Manifest.permission.CALL_PHONE), 1115
        )
    }

    //请求相机权限
    private fun requestCameraPermission(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity, arrayOf(Manifest.permission.CAMERA), 1113
        )
    }

    //请求定位权限
    private fun requestLocationPermission(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1114
        )
    }

    //请求录音和读写SD卡权限
    private fun requestAudioStoragePermission(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ),
            1112
        )
    }


    //请求读写SD卡权限
    private fun requestStoragePermission(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity, arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), 1111
        )
    }

    private fun showRationaleDialog(activity: Activity, requestCode: Int, callback: PermissionCallback?) {
        // Only 1111 and 1113 have tip text; other codes show an empty tip.
        val tip = when (requestCode) {
            1111 -> {
                activity.getString(R.string.storage)
            }

            1113 -> {
                activity.getString(R.string.permission_dialog_tip_camera)
            }

            else -> {
                ""
            }
        }
        // If activity is not a BaseActivity, no dialog appears, the activity stays open and
        // callback is never called.
        val baseActivity = activity as? BaseActivity
        if (baseActivity != null) {
            baseActivity.showPermissionDialog(
                tip,
                { finishDenied(activity, callback) },
                { openSettingsAndFinish(activity, callback) }
            )
        }
    }

    /**
     * Giving up closes the permission screen and reports a denial.
     */
    private fun finishDenied(activity: Activity, callback: PermissionCallback?) {
        activity.finish()
        callback?.onResult(false)
    }

    /**
     * Reports false at once, since the result of any change the user makes in settings is not
     * awaited.
     */
    private fun openSettingsAndFinish(activity: Activity, callback: PermissionCallback?) {
        openAppSettings(activity)
        activity.finish()
        callback?.onResult(false)
    }

}
