package app.ui.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.evrarel.pixelworld.ui.dialog.LoadingDialogFragment

open class BaseLoadingDialogFragment : DialogFragment() {
    private var loadingDialog: LoadingDialogFragment? = null
    private var onDismissCallback: (() -> Unit)? = null

    fun dismissLoadingDialog() {
        // Only hides the dialog. The instance is kept so later calls reuse it. Added, not
        // visible: a dialog shown just before has no window yet and is dismissed too.
        if (loadingDialog != null && loadingDialog!!.isAdded) {
            loadingDialog!!.dismissAllowingStateLoss()
        }
    }

    /**
     * Adds without a back-stack entry. commit() runs asynchronously and throws if state was
     * already saved.
     */
    fun showInManager(manager: FragmentManager, tag: String) {
        val transaction = manager.beginTransaction()
        transaction.add(this, tag)
        transaction.commit()
    }

    fun showLoadingDialog(mode: Int = 1, onCancel: (() -> Unit)? = null) {
        dismissLoadingDialog()
        // Pending shows and dismissals run at once (also after the show below), so the one
        // instance is never added twice and a dismiss right after a show finds it added.
        childFragmentManager.executePendingTransactions()
        // Created once; mode and onCancel from later calls are ignored because the existing dialog
        // is reused.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogFragment.newInstance(mode)
            loadingDialog!!.setCancelCallback(onCancel)
        }
        loadingDialog!!.show(childFragmentManager, "loadingDialog")
        childFragmentManager.executePendingTransactions()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.window?.apply {
            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // Must run before the dialog's content view is set, which happens after onCreateDialog
            // returns.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Transparent background and zero decor padding let the full-screen layout cover the
            // window without the default frame.
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            decorView.setPadding(0, 0, 0, 0)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissCallback?.invoke()
    }
}
