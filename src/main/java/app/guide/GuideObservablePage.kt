/*
 * Provides a guide page whose guide_color_3 view starts out GONE and is made visible about 500 ms
 * after createView. This delay is driven by an RxJava Observable, not by a view animation. The
 * stream emits no items and completes immediately. Only its completion callback does any work.
 */
package app.guide

import android.view.LayoutInflater
import android.view.View
import guidebase.GuidePage
import com.evrarel.pixelworld.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class GuideObservablePage() : GuidePage {

    override fun getOrder(): Int {
        return GuidePage.ANCHOR_OVER
    }

    override fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.guide_color_3, null, false)
        view.visibility = View.GONE
        // The Observable completes as soon as it is subscribed. delaySubscription postpones that
        // subscription by 500 ms on RxJava's default computation scheduler. observeOn then moves
        // the completion onto the Android main thread, where changing the view's visibility is
        // allowed.
        Observable
                .create<Unit> {
                    it.onComplete()
                }
                .delaySubscription(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // onNext
                }, {
                    // onError
                }, {
                    // onComplete
                    view.visibility = View.VISIBLE
                })

        return view
    }

    override fun getSize(): Int {
        return GuidePage.FIT_CENTER
    }

    override fun isDismissible(): Boolean {
        return false
    }

    override fun getOffsetX(): Int {
        return 0
    }

    override fun getOffsetY(): Int {
        return 0
    }
}
