/*
 * Presents a coloring-work card as a panel window added straight to the WindowManager above the
 * activity, rather than as a fragment. Construction inflates the layout and wires the listeners.
 * showWork stores the work, townlet, user info and screen index, then reads the work bitmap on an
 * IO thread and binds the views on the main thread. refreshView attaches or reattaches the root
 * view, and removeView takes it off. The handlers for the color button and the back key read the
 * stored drawWork and townlet, which is why townlet must be set by showWork before any bind or
 * click. The next activity receives its data through DataCache entries, not intent extras.
 */
package com.evrarel.pixelworld.ui.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.ui.activity.ColorPaintImgActivity
import com.evrarel.pixelworld.ui.activity.PaintingWallActivity
import com.evrarel.pixelworld.ui.widget.AnimProgressBar
import com.evrarel.pixelworld.ui.widget.BackPressRelativeLayout
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.RI
import com.evrarel.pixelworld.utils.TownletUtil
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.safedk.android.utils.Logger

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import app.bitmap.BitmapManagerProvider
import app.bitmap.BitmapCache
import app.guide.FirstRunGuide

import cache.DataCache
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Acts as its own click and back-press listener, so every button and the back key on the content
 * layout route back into this instance.
 */
class DrawWorkDialog(
    private val activity: Activity,
    private val rootLayout: ViewGroup,
    private val drawCallback: (() -> Unit)?,
    private val completeCallback: (() -> Unit)?,
) : BackPressRelativeLayout.KeyBackPressListener, View.OnClickListener {

    private lateinit var windowManager: WindowManager
    private lateinit var layoutParams: WindowManager.LayoutParams
    private var rootView: View? = null
    private var contentLayout: BackPressRelativeLayout? = null

    private var userImage: ImageView? = null
    private var nameText: TextView? = null
    private var progressBar: AnimProgressBar? = null
    private var numberText: TextView? = null
    private var giftImage: ImageView? = null
    private var workImage: ImageView? = null
    private var closeButton: ImageView? = null
    private var colorLayout: LinearLayout? = null
    private var colorText: TextView? = null
    private var blurView: ImageView? = null

    private var drawWork: DrawWork? = null
    private var townlet: Townlet? = null
    private var userInfo: UserInfo? = null
    /**
     * Stays 1 until showWork sets it; it is only used to build analytics labels.
     */
    private var screenIndex = 1

    init {
        // Views exist from construction onward, so showWork can test workImage without any
        // separate setup step.
        initWindow()
    }

    private fun initWindow() {
        windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        layoutParams = WindowManager.LayoutParams().apply {
            // Full-screen, centered panel; with the later TRANSLUCENT format assignment, the
            // window can show transparent areas of the layout.
            type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
            format = PixelFormat.RGBA_8888
            flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            format = PixelFormat.TRANSLUCENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            width = WindowManager.LayoutParams.MATCH_PARENT
            gravity = Gravity.CENTER
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        }

        // Inflated with no parent, so only the window's layoutParams size the root view once it is
        // added.
        val rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_drawwork, null).apply {
            this@DrawWorkDialog.rootView = this
        }
        contentLayout = rootView.findViewById(R.id.cl_content)
        userImage = rootView.findViewById(R.id.ivImageDialog)
        nameText = rootView.findViewById(R.id.tvNameDialog)
        progressBar = rootView.findViewById(R.id.numberProgressDialog)
        numberText = rootView.findViewById(R.id.tvNumber)
        giftImage = rootView.findViewById(R.id.ivGiftDialog)
        workImage = rootView.findViewById(R.id.ivWorkDialog)
        closeButton = rootView.findViewById(R.id.ivCloseDialog)
        colorLayout = rootView.findViewById(R.id.llColorDialog)
        colorText = rootView.findViewById(R.id.tvColorDialog)
        blurView = rootView.findViewById(R.id.blurView)

        blurView?.setOnClickListener(this)
        colorLayout?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)
        // cl_content must be a BackPressRelativeLayout; the back key there calls onBackPressed,
        // which removes the window.
        contentLayout!!.setKeyBackPressListener(this)
    }

    /**
     * If the cache returns null, the stream completes without emitting, so bindWork never runs and
     * the views keep their previous content. A load error is printed, with the same result.
     */
    private fun loadWorkImage(work: DrawWork): Disposable {
        // The cache read runs on an IO thread and bindWork on the main thread, because it touches
        // views.
        return Observable.create<Bitmap> { emitter ->
            val bitmap = BitmapCache.getInstance()
                .getWorkBitmap(work, !work.hasDrawCache, 0f)
            bitmap?.let(emitter::onNext)
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap -> bindWork(bitmap, work) }, { it.printStackTrace() })
    }

    private fun openColorActivity(work: DrawWork?) {
        work?.let {
            val intent = Intent(activity, ColorPaintImgActivity::class.java)
            // Hands over the work and townlet uuid through DataCache; townlet and its uuid must be
            // non-null, or this throws before the activity starts.
            DataCache.instance.put(RI.KEY_DRAW_CARD, it)
            DataCache.instance.put("KEY_TOWNLET_UUID", townlet!!.uuid!!)
            activity.startActivitySafely(intent)

            // Progress is the text currently shown in numberText; state is "1" for a reward
            // element and "0" otherwise, sent to both logEvent and logEventFacebook.
            doAnalytics.logEvent("填色窗_填色", getAnalyticsBundle(
                "进度值" to numberText?.text.toString(),
                "状态" to if (it.isRewardElement) "1" else "0"
            )).logEventFacebook("tip_pic_color", getAnalyticsBundle(
                "schedule" to numberText?.text.toString(),
                "state" to if (it.isRewardElement) "1" else "0"
            ))
        }
        // Runs even when work is null, so the window closes whether or not an activity was
        // started.
        removeView()
    }

    private fun bindWork(workBitmap: Bitmap, work: DrawWork) {
        // The avatar and name are bound only when userInfo is non-null; otherwise they keep their
        // previous contents. The asset loads synchronously on the main thread, and clearing the
        // paint flags turns off bitmap filtering and anti-aliasing so scaled pixels stay
        // hard-edged.
        userInfo?.let {
            val asset = it.image?.assets
            if (asset != null) {
                val bitmap = BitmapManagerProvider.getFromContext(activity).loadAssetSync(asset)
                bitmap?.let { bm ->
                    userImage?.setImageBitmap(bm)
                    (userImage?.drawable as? BitmapDrawable)?.paint?.flags = 0
                }
            }
            nameText?.text = it.name
        }

        // The bar restarts at 0 and animates up to rightUnit out of totalUnit, with max truncated
        // to an Int.
        progressBar?.max = work.totalUnit.toInt()
        progressBar?.progress = 0
        progressBar?.animateProgress(work.rightUnit, work.totalUnit) {
            onProgressFinished()
        }
        val progress = TownletUtil.getProgress(work.totalUnit, work.rightUnit)
        // Above 5 uses progress_yellow, and 5 or below uses progress_bar_yellow: for example, 5.0
        // picks progress_bar_yellow and 5.1 picks progress_yellow.
        if (progress > 5f) {
            progressBar?.progressDrawable = ResourcesCompat.getDrawable(
                activity.resources,
                R.drawable.progress_yellow,
                null
            )
        } else {
            progressBar?.progressDrawable = ResourcesCompat.getDrawable(
                activity.resources,
                R.drawable.progress_bar_yellow,
                null
            )
        }
        numberText?.text = TownletUtil.getProgressText(progress, 10f)

        // Requires townlet to be set; the label combines townlet name, screen index and work name.
        val townletName = CommonUtil.getTownletName(townlet!!)
        doAnalytics.logEvent("街道页_点图", getAnalyticsBundle(
            "街道_屏数_图片名" to "${townletName}_${screenIndex}_${CommonUtil.getWorkName(work)}",
            "状态" to if (work.drawCompleted) "1" else "0"
        )).logEventFacebook("street_click", getAnalyticsBundle(
            "street_screen_pic" to "${townletName}_${screenIndex}_${CommonUtil.getWorkName(work)}",
            "state" to if (work.drawCompleted) "1" else "0"
        ))
        doAnalytics.logEvent("填色窗_PV", getAnalyticsBundle(
            "屏数_图片名" to "${screenIndex}_${CommonUtil.getWorkName(work)}",
            "进度值" to numberText?.text.toString()
        )).logEventFacebook("tip_pic_pv", getAnalyticsBundle(
            "screen_pic" to "${screenIndex}_${CommonUtil.getWorkName(work)}",
            "schedule" to numberText?.text.toString()
        ))

        // hasCompletedReward?.not() != false holds for null and false: null gives null != false,
        // which is true; false gives true != false, which is true; true gives false != false,
        // which is false. So the gift shows only for an unfinished, non-NPC reward element whose
        // reward is not known to be completed.
        giftImage?.visibility = if (!work.isNPC
            && work.drawCompleted.not()
            && work.isRewardElement
            && (work.hasCompletedReward?.not() != false)) View.VISIBLE else View.GONE
        // This is the same condition onClick uses to choose the painting wall over coloring, so
        // the label and the action stay in step.
        if (work.drawCompleted && work.rightUnit == work.totalUnit) {
            colorText?.text = activity.getText(R.string.watch)
        } else {
            colorText?.text = activity.getText(R.string.color)
        }

        workImage?.setImageBitmap(workBitmap)
        (workImage?.drawable as? BitmapDrawable)?.paint?.flags = 0
        // The card guide is anchored to the color button inside this window's root view while the
        // first-run guide is at the card step.
        if (FirstRunGuide.isAt(activity, FirstRunGuide.STEP_CARD)) {
            FirstRunGuide.showCardGuide(activity, rootView as ViewGroup, colorLayout!!)
        }
    }

    private fun onProgressFinished() {
    }

    private fun onColorRequested(work: DrawWork) {
        openColorActivity(work)
    }

    override fun onBackPressed() {
        removeView()
    }

    /**
     * Errors, such as the view not being attached, are printed and swallowed, so this can be
     * called repeatedly.
     */
    fun removeView() {
        try {
            windowManager.removeView(rootView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Attached means the root view currently has a window parent.
     */
    fun isViewAttached(): Boolean {
        return rootView?.parent != null
    }

    /**
     * State is stored before the early return, so the click handlers use the new work even before
     * its bitmap arrives.
     */
    fun showWork(drawWork: DrawWork, townlet: Townlet, userInfo: UserInfo?, index: Int) {
        this.drawWork = drawWork
        this.townlet = townlet
        this.userInfo = userInfo
        this.screenIndex = index
        workImage ?: return
        loadWorkImage(drawWork)
    }

    @Synchronized fun refreshView() {
        try {
            if (rootView!!.parent != null) {
                windowManager.removeView(rootView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            windowManager.addView(rootView, layoutParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        // The sound plays on every click, including the blur view, which matches no branch below
        // and does nothing else.
        SoundPoolPlayerUtil.playOld(activity, R.raw.sound_color)
        when (v?.id) {
            R.id.ivCloseDialog -> {
                removeView()
                doAnalytics.logEvent("填色窗_关闭", null)
                    .logEventFacebook("tip_pic_close", null)
            }
            R.id.llColorDialog -> {
                drawWork?.let {
                    // A fully completed work opens the painting wall under a different townlet key
                    // than the coloring path uses, with the transition animation suppressed.
                    if (it.drawCompleted && it.rightUnit == it.totalUnit) {
                        DataCache.instance.put(RI.KEY_DRAW_CARD, it)
                        DataCache.instance.put("key_draw_townlet_uuid", townlet!!.uuid!!)
                        val intent = Intent(activity, PaintingWallActivity::class.java)
                        activity.startActivitySafely(intent)
                        activity.overridePendingTransition(0, 0)
                        doAnalytics.logEvent("填色窗_分享", getAnalyticsBundle(
                            "屏数_图片名" to "${screenIndex}_${CommonUtil.getWorkName(it)}"
                        )).logEventFacebook("tip_pic_share", getAnalyticsBundle(
                            "screen_pic" to "${screenIndex}_${CommonUtil.getWorkName(it)}"
                        ))
                        removeView()
                    } else {
                        onColorRequested(it)
                    }
                }
            }
        }
    }

    companion object {
        // Logs the call through SafeDK and ignores a null intent
        @JvmStatic
        fun Activity.startActivitySafely(intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            startActivity(intent)
        }
    }

}
