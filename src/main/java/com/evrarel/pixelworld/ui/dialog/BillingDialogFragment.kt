/*
 * A purchase-verification dialog base that checks an in-app order through InAppBillingManager and
 * reacts to the server's answer. A subclass calls startVerify with a Purchase. That call stores
 * the purchase for retries and subscribes to the verification stream. Each emitted result shows
 * success and credits game props named in its JSON, completion calls grantReward, and errors go to
 * failHandler, which may reopen verification through a retry dialog. The one shared disposable is
 * released when the dialog is dismissed and when its view is destroyed.
 */
package com.evrarel.pixelworld.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.android.billingclient.api.Purchase
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.base.BaseDialogFragment
import com.evrarel.pixelworld.billing.InAppBillingManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.toastOne
import com.google.firebase.functions.FirebaseFunctionsException
import databinding.DialogBillingBinding
import io.reactivex.disposables.Disposable
import ktx.ContextHelper
import org.json.JSONObject

abstract class BillingDialogFragment: BaseDialogFragment() {

    private var _binding: DialogBillingBinding? = null
    /**
     * Set only in startVerify. The retry path in failHandler reads it, so verification must begin
     * through startVerify.
     */
    private lateinit var purchase: Purchase
    protected var disposable: Disposable? = null
    protected lateinit var mFlContent: FrameLayout

    // Server already knows the order -> success; unknown or lost order -> failure; anything else -> offer a retry
    private val failHandler = { it: Throwable ->
        if (it is FirebaseFunctionsException && it.code == FirebaseFunctionsException.Code.ALREADY_EXISTS) {
            onVerifySuccess()
            toastOne(R.string.verify_order_success)
            // Only this branch closes the dialog; the other two leave it open.
            dismissAllowingStateLoss()
        } else if (it is FirebaseFunctionsException && (it.code == FirebaseFunctionsException.Code.NOT_FOUND || it.code == FirebaseFunctionsException.Code.DATA_LOSS)) {
            onVerifyFailed()
            toastOne(R.string.verify_order_fail)
        } else {
            showRetry(purchase)
        }
    }

    private fun onCloseClick(view: View) {
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
        onCancel()
        dismissAllowingStateLoss()
    }

    private fun showRetry(purchase: Purchase) {
        requireActivity().alertFragment(R.string.order_retry_title, R.string.order_retry_desc) {
            positiveButton(ContextHelper.getContext(this).getString(R.string.retry)) {
                // Retries reuse the same purchase and the same handler, so a further failure can
                // offer another retry.
                verifyOrder(purchase, failHandler)
            }
            negativeButton(ContextHelper.getContext(this).getString(R.string.cancel))
        }.showDialog(childFragmentManager, "retry")
    }

    private fun verifyOrder(purchase: Purchase, fail: (Throwable) -> Unit) {
        // If the manager returns null, nothing runs: no loading indicator, no callbacks and no
        // change to disposable.
        InAppBillingManager.get().verifyOrderObservale(purchase)?.also { observable ->
            showLoading()
            disposable = observable.subscribe(
                {
                    onVerifySuccess()
                    toastOne(R.string.verify_order_success)
                    // An empty result still counts as success but credits nothing. A product_id
                    // outside the five cases is ignored, and a missing count reads as 0. For
                    // example, {"product_id":"unlock_key","count":3} adds 3 keys.
                    if (it.isNotEmpty()) {
                        val json = JSONObject(it)
                        val productId = json.optString("product_id")
                        val count = json.optInt("count")
                        when(productId) {
                            "pixel_bucket" -> GameProps.addOrSubtractBucket(count, false)
                            "unlock_key" -> GameProps.addOrSubtractKey(count)
                            "pixel_gun" -> GameProps.addOrSubtractBrush(count, false)
                            "magic_brush" -> GameProps.addOrSubtractMagicBrush(count, false)
                            "magic_wand" -> GameProps.addOrSubtractWand(count, false)
                        }
                    }
                },
                {
                    // The handler runs before hideLoading, so any retry dialog appears while
                    // loading is still shown.
                    fail(it)
                    it.printStackTrace()
                    hideLoading()
                },
                {
                    // Runs only when the stream completes without an error, after every emitted
                    // result has been credited.
                    grantReward(2)
                    hideLoading()
                }
            )
        }
    }

    protected fun startVerify(purchase: Purchase) {
        this.purchase = purchase
        verifyOrder(purchase, failHandler)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = DialogBillingBinding.inflate(inflater, container, false)
        val rootView = binding.root
        initViews(rootView)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared in onDestroy, not onDestroyView, so the binding outlives the view until the
        // fragment itself is destroyed.
        _binding =  null
    }

    protected open fun initViews(rootView: View) {
        // Subclasses that override initViews must call super before touching mFlContent or
        // binding's views.
        mFlContent = rootView.findViewById(R.id.flContent)
        binding.ivIcon.setImageResource(getIconRes())
        binding.ivClose.setOnClickListener { onCloseClick(it) }
    }

    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()
        // The reference is nulled afterwards, so a later disposeSubscription call finds nothing to
        // dispose.
        disposable?.apply {
            if(!isDisposed) {
                dispose()
            }
        }
        disposable = null
    }

    override fun onDestroyView() {
        // Unlike dismissAllowingStateLoss, this keeps the reference, and isDisposed guards against
        // a second dispose.
        disposeSubscription()
        super.onDestroyView()
    }

    abstract fun getIconRes(): Int
    protected open fun onVerifySuccess() {}
    protected open fun onVerifyFailed() {}
    protected open fun onCancel() {}
    abstract fun grantReward(rewardFrom: Int)

    protected fun disposeSubscription() {
        disposable?.apply {
            if(!isDisposed) {
                dispose()
            }
        }
    }

    /**
     * Throws if read before onCreateView or after onDestroy.
     */
    protected val binding get() = _binding!!
}
