/*
 * Shows a full-screen, title-less dialog where the user types a name; an input filter caps its
 * length, and confirm checks it against a minimum. onCreateView inflates the binding, and
 * bindViews wires the length filter, the live counter, both buttons and any preset text.
 * onActivityCreated then opens the keyboard after a short delay. Callers must set minLength,
 * maxLength, initialText and callback before the view is created, because bindViews reads them
 * only there. A long enough confirm hands the text to callback and dismisses, and dismiss hides
 * the keyboard and drops the callback.
 */
package com.evrarel.pixelworld.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.binding.DialogNameInputBinding
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.showKeyboard
import helper.ContextHelper

class NameInputDialog : DialogFragment() {

    /**
     * Set in onCreateView; reading binding before then throws NullPointerException.
     */
    private var _binding: DialogNameInputBinding? = null
    private val binding get() = _binding!!
    /**
     * Lengths are in characters; maxLength drives the input filter and the counter's red warning,
     * while minLength is only checked in onConfirm.
     */
    var minLength = 1
    var maxLength = 10
    var initialText: String? = null
    /**
     * Receives the entered text on a valid confirm; dismiss clears it, so a dismissed dialog no
     * longer calls back.
     */
    var callback: ((String) -> Unit)? = null
    /**
     * Last validation toast, kept so the next one can cancel it instead of stacking on screen.
     */
    private var toast: Toast? = null

    private fun bindViews(rootView: View) {
        // Left and right padding follow the system bar insets so content clears side bars, while
        // top and bottom padding stay as laid out.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root, ::applyInsets)
        // LengthFilter truncates typed or pasted text past maxLength, so the counter can reach but
        // not pass it, e.g. 10/10 with maxLength 10.
        val lengthFilter = InputFilter.LengthFilter(maxLength)
        binding.input.filters = arrayOf(lengthFilter)

        binding.cancelButton.setOnClickListener {
            SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
            dismiss()
        }
        binding.input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Counter shows current and maximum length through the input_length format and
                // turns pop_red once the limit is reached.
                binding.counter.text = getString(R.string.input_length, s.length, maxLength)
                binding.counter.setTextColor(ContextCompat.getColor(ContextHelper.getApplication(this@NameInputDialog), if (s.length >= maxLength) R.color.pop_red else R.color.text_black_666666))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        binding.confirmButton.setOnClickListener {
            onConfirm()
        }
        // Preset text also passes through the length filter, and the cursor is placed at its end.
        initialText?.let {
            binding.input.setText(it)
            binding.input.setSelection(binding.input.length())
        }
        // Sets the counter directly for the case without initialText, where the watcher has not
        // run yet.
        binding.counter.text = getString(R.string.input_length, binding.input.length(), maxLength)
        binding.counter.setTextColor(ContextCompat.getColor(ContextHelper.getApplication(this), if (binding.input.length() >= maxLength) R.color.pop_red else R.color.text_black_666666))
    }

    /**
     * Returns the insets unchanged so child views still receive them.
     */
    private fun applyInsets(rootView: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        rootView.setPadding(systemInsets.left, rootView.paddingTop, systemInsets.right, rootView.paddingBottom)
        return windowInsets
    }

    private fun onConfirm() {
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)

        // A null text counts as length 0, so an empty field fails any minLength of 1 or more.
        val text = binding.input.text?.toString()
        val length = text?.length ?: 0
        // Too short: show a toast near the top, 10dp down, log the attempt and keep the dialog
        // open.
        if (length < minLength) {
            toast?.cancel()
            toast = Toast.makeText(activity, getString(R.string.tip_name_short, minLength), Toast.LENGTH_SHORT).apply {
                setGravity(Gravity.TOP or Gravity.CENTER, 0, ContextHelper.dpToPx(10))
                show()
            }
            // Both analytics events are sent only on this rejected path; a successful confirm logs
            // nothing here.
            doAnalytics.logEvent("形象页_输入确认", getAnalyticsBundle("状态" to if (length == maxLength) "1" else "0"))
                .logEventFacebook("character_import_confirm", getAnalyticsBundle("state" to (if (length == maxLength) "1" else "0")))
            return
        }
        // Deliver before dismiss, because dismiss sets callback to null.
        callback?.invoke(text!!)
        dismiss()
    }

    /**
     * Adds the dialog in a plain transaction with no transition; commit is asynchronous, so the
     * view exists only after the manager runs it.
     */
    fun showDialog(manager: FragmentManager, tag: String) {
        manager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_NONE)
            add(this@NameInputDialog, tag)
            commit()
        }
    }

    override fun dismiss() {
        // Hides the keyboard while the view's window token is still available, before the base
        // dismiss tears the dialog down.
        val manager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(view?.windowToken, 0)
        callback = null
        super.dismiss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Opens the keyboard on the input 300 ms after the view is posted to, once the dialog
        // window is showing.
        view?.postDelayed({
            activity?.showKeyboard(binding.input)
        }, 300L)
    }

    /**
     * Transparent, title-less, full-screen window with no decor padding and immersive sticky
     * flags, so only the layout's own background shows.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                val flag = WindowManager.LayoutParams.FLAG_FULLSCREEN
                setFlags(flag, flag)
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                decorView.setPadding(0, 0, 0, 0)
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

                var visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                visibility = visibility or View.SYSTEM_UI_FLAG_FULLSCREEN
                visibility = visibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                decorView.systemUiVisibility = visibility
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = DialogNameInputBinding.inflate(inflater, container, false)
        bindViews(binding.root)
        return binding.root
    }
}
