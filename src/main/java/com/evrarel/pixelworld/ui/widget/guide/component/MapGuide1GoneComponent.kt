package com.evrarel.pixelworld.ui.widget.guide.component

import android.view.LayoutInflater
import android.view.View
import com.evrarel.pixelworld.R
import java.util.concurrent.TimeUnit
import guide.GuideComponent
import guidebase.GuidePage
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class MapGuide1GoneComponent : GuideComponent {

    override fun getType(): Int = GuidePage.ANCHOR_OVER

    override fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.guide_color_3, null, false)
        // Stays hidden until the completion callback below fires, 500 ms after subscription.
        view.visibility = View.GONE

        // Shows the view once the delayed, immediately completing source finishes.
        Observable.create<Unit> { it.onComplete() }
            .delaySubscription(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {}, {
                // Only completion acts; the value and error callbacks do nothing. This runs after
                // the 500 ms delay, observed on AndroidSchedulers.mainThread().
                view.visibility = View.VISIBLE
            })

        return view
    }


    override fun getGravity(): Int = GuidePage.FIT_CENTER

    override fun isDismissOnTouch(): Boolean = false

    override fun getOffsetX(): Int = 0

    override fun getOffsetY(): Int = 0
}
