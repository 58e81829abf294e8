/*
 * Base dialog for in-app purchases. A subclass calls handlePurchase, which stores the purchase and
 * sends it to InAppBillingManager for server verification while a loading dialog shows. On
 * success, a non-empty JSON reply grants the named item count through GameProps, and
 * onRewardResult(2) runs when the stream completes. Errors are sorted by
 * FirebaseFunctionsException code: ALREADY_EXISTS counts as success, NOT_FOUND and DATA_LOSS count
 * as failure, and anything else offers a retry that verifies the stored purchase again. The one
 * subscription field is disposed on dismiss and when the view is destroyed.
 */
package com.evrarel.pixelworld.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.android.billingclient.api.Purchase
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.billing.InAppBillingManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.toastOne
import com.google.firebase.functions.FirebaseFunctionsException
import app.binding.DialogBillingBinding
import app.ui.fragment.BaseLoadingDialogFragment
import helper.ContextHelper
import io.reactivex.disposables.Disposable
import org.json.JSONObject

abstract class BasePurchaseDialog : BaseLoadingDialogFragment() {
    private var _binding: DialogBillingBinding? = null
    /**
     * Throws if read before onCreateView sets _binding or after onDestroy clears it.
     */
    protected val binding get() = _binding!!
    protected var subscription: Disposable? = null
    protected lateinit var mFlContent: FrameLayout
    abstract fun getIconResId(): Int
    /**
     * handlePurchase must run before any verification error arrives, because the retry path reads
     * this lateinit field.
     */
    private lateinit var purchase: Purchase

    abstract fun onRewardResult(rewardFrom: Int)
    protected open fun onVerifySuccess() {}
    protected open fun onVerifyFail() {}
    protected open fun onCancelled() {}

    /**
     * A single lambda instance, so the first attempt and every retry route errors the same way.
     */
    private val failHandler: (Throwable) -> Unit = { onVerifyError(it) }

    private fun onVerifyError(throwable: Throwable) {
        if (throwable is FirebaseFunctionsException) {
            // The server already holds this order, so it is reported as verified and the dialog
            // closes. No items are granted on this path.
            if (throwable.code == FirebaseFunctionsException.Code.ALREADY_EXISTS) {
                onVerifySuccess()
                toastOne(R.string.verify_order_success)
                dismissAllowingStateLoss()
                return
            }

            // These codes end verification without a retry, and the dialog stays open.
            if (throwable.code == FirebaseFunctionsException.Code.NOT_FOUND ||
                throwable.code == FirebaseFunctionsException.Code.DATA_LOSS) {
                onVerifyFail()
                toastOne(R.string.verify_order_fail)
                return
            }
        }

        // Non-Firebase errors and any other Firebase code reach this line.
        showRetryDialog(purchase)
    }

    private fun onCancelClick(v: View) {
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
        onCancelled()
        dismissAllowingStateLoss()
    }

    private fun showRetryDialog(purchase: Purchase) {
        val dialog = requireActivity().alertFragment(R.string.order_retry_title, R.string.order_retry_desc) {
            setSecondButton(ContextHelper.getContext(this).getString(R.string.retry)) {
                verifyPurchase(purchase, failHandler)
            }
            setFirstButton(ContextHelper.getContext(this).getString(R.string.cancel))
        }
        dialog.show(childFragmentManager, "retry")
    }

    private fun verifyPurchase(purchase: Purchase, fail: (Throwable) -> Unit) {
        // When the manager returns null, no loader is shown and no callback ever runs.
        val observable = InAppBillingManager.get().verifyOrderObservale(purchase) ?: return
        showLoadingDialog()
        subscription = observable.subscribe( {
            onVerifySuccess()
            toastOne(R.string.verify_order_success)
            // For example, the reply {"product_id":"unlock_key","count":3} adds 3 keys. An unknown
            // product_id matches no branch, and a missing count reads as 0 through optInt.
            if (it.isNotEmpty()) {
                val json = JSONObject(it)
                val pid = json.optString("product_id")
                val count = json.optInt("count")
                when (pid) {
                    "pixel_bucket" -> GameProps.addOrSubtractBucket(count, false)
                    "unlock_key" -> GameProps.addOrSubtractKey(count)
                    "pixel_gun" -> GameProps.addOrSubtractBrush(count, false)
                    "magic_brush" -> GameProps.addOrSubtractMagicBrush(count, false)
                    "magic_wand" -> GameProps.addOrSubtractWand(count, false)
                }
            }
        }, {
            // RxJava never calls onComplete after onError, so onRewardResult runs only on a clean
            // completion.
            fail(it)
            it.printStackTrace()
            dismissLoadingDialog()
        }, {
            onRewardResult(2)
            dismissLoadingDialog()
        })
    }

    /**
     * After the first call isDisposed is true, so repeated calls do nothing. The reference itself
     * is kept.
     */
    protected fun disposeSubscription() {
        if (subscription?.isDisposed == false) subscription?.dispose()
    }

    protected fun handlePurchase(purchase: Purchase) {
        this.purchase = purchase
        verifyPurchase(purchase, failHandler)
    }

    protected open fun setupView(rootView: View) {
        mFlContent = rootView.findViewById(R.id.flContent)
        binding.titleImage.setImageResource(getIconResId())
        binding.closeButton.setOnClickListener { onCancelClick(it) }
    }

    /**
     * The field is nulled after disposing, so a later disposeSubscription from onDestroyView finds
     * nothing to do.
     */
    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()

        if (subscription?.isDisposed == false) {
            subscription?.dispose()
        }
        subscription = null
    }

    /**
     * setupView runs here, so subclass overrides can use binding and the base views before the
     * root is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = DialogBillingBinding.inflate(inflater, container, false)
        setupView(binding.root)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    /**
     * Disposing before super keeps stream callbacks from running once the view is gone.
     */
    override fun onDestroyView() {
        disposeSubscription()
        super.onDestroyView()
    }
}
