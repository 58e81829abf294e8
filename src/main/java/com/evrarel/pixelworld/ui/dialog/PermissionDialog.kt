/*
 * Full-screen permission prompt. Callers set the confirm and cancel callbacks and the message
 * through setters, then call showDialog, which adds the fragment with no transition. The message
 * is formatted into a string resource and falls back to the storage string when null. Confirm,
 * cancel and the back key each dismiss the dialog. The back key runs the confirm callback, not the
 * cancel one.
 */
package com.evrarel.pixelworld.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.binding.DialogPermissionBinding
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil

class PermissionDialog: DialogFragment(), DialogInterface.OnKeyListener {
    private var _binding: DialogPermissionBinding? = null
    /**
     * The callbacks and message are plain fields, not saved state. A recreated fragment has them
     * null, so its buttons only dismiss.
     */
    private var onConfirm: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var message: String? = null

    private val binding get() = _binding!!

    private fun onConfirmClick(v: View) {
        SoundPoolPlayerUtil.playOld(requireContext(), R.raw.sound_color)
        onConfirm?.invoke()
        dismissAllowingStateLoss()
    }

    private fun onCancelClick(v: View) {
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
        onCancel?.invoke()
        dismissAllowingStateLoss()
    }

    fun setOnConfirm(onConfirm: (() -> Unit)?) {
        this.onConfirm = onConfirm
    }

    fun setOnCancel(onCancel: (() -> Unit)?) {
        this.onCancel = onCancel
    }

    fun setMessage(message: String?) {
        this.message = message
    }

    /**
     * Adds the fragment through its own transaction instead of DialogFragment.show. commit is
     * asynchronous, so the dialog appears after the transaction runs.
     */
    fun showDialog(manager: FragmentManager, tag: String) {
        val transaction = manager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        transaction.add(this, tag)
        transaction.commit()
    }

    /**
     * Removes the title, makes the background transparent and fills the screen, so the inflated
     * layout draws all of the visible dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        if (window != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.decorView.setPadding(0, 0, 0, 0)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = DialogPermissionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Back is consumed and handled like confirm. Every other key falls through to the default
     * handling.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                onConfirm?.invoke()
                dismissAllowingStateLoss()
                true
            }
            else -> false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getDialog is null when the fragment is not shown as a dialog, so the key listener is set
        // only when a dialog exists.
        val dialog = getDialog()
        if (dialog != null)
            dialog.setOnKeyListener(this)

        // For example, the message "camera" is placed into permission_dialog_message.
        // ScrollingMovementMethod lets long text scroll inside the view.
        binding.messageText.text = getString(R.string.permission_dialog_message, message ?: getString(R.string.storage))
        binding.messageText.movementMethod = ScrollingMovementMethod.getInstance()
        binding.confirmButton.setOnClickListener { onConfirmClick(it) }
        binding.cancelButton.setOnClickListener { onCancelClick(it) }
    }
}
