/*
 * Shows a full-screen overlay window that previews a video of a townlet's works and lets the user
 * save that video to the gallery or upload it and share the returned link. loadTownlet lays the
 * townlet's works out on an ImageVideoWall for playback. When the stored video is out of date, it
 * also builds a TownletVideoWall that renders a new video and reports the path back through a
 * callback. Save and share both pass a permission check into saveOrShare. Sharing uploads the temp
 * video, shows one of three progress styles chosen by shareMode, stores the returned share URL and
 * expiry on the townlet, persists it, and opens the channel panel. The view is added to the window
 * by reattachView and removed by dismiss, which also cancels an upload in flight.
 */
package com.evrarel.pixelworld.ui.dialog

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import bus.RxBus
import com.evrarel.pixelworld.GodApp
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.ShareActivity
import com.evrarel.pixelworld.adapter.ShareChannelAdapter
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Image
import com.evrarel.pixelworld.bean.ShareInfo
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.bitmapCache.BitmapCache
import com.evrarel.pixelworld.drawboard.VideoPlayCallback
import com.evrarel.pixelworld.manager.PermissionManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.network.NetHelper
import com.evrarel.pixelworld.network.ProgressRequestBody
import com.evrarel.pixelworld.ui.widget.BackPressConstraintLayout
import com.evrarel.pixelworld.ui.widget.WaveProgressView
import com.evrarel.pixelworld.ui.widget.blur.BlurView
import com.evrarel.pixelworld.utils.BitmapUtil
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.EncryptUtil
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.ShareUtil
import com.evrarel.pixelworld.utils.StorageUtils
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.toastOne
import com.evrarel.pixelworld.wall.FrameOrder
import com.evrarel.pixelworld.wall.ImageVideoWall
import com.evrarel.pixelworld.wall.TownletVideoWall

import db.RealmProvider
import event.MusicEvent
import ext.context
import ext.dp
import ext.runOnLayout
import holder.DataHolder

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import okio.buffer
import okio.sink
import okio.source

/**
 * Acts as its own click listener, as the back-key listener of the content layout and as the play
 * callback of the image wall. onDismiss runs at the end of every dismiss call, even when removing
 * the view throws.
 */
class VideoDialog(
    private val mActivity: Activity,
    private val rootLayout: ViewGroup,
    private val completion: (Int, String?) -> Unit,
    private val onDismiss: () -> Unit
): BackPressConstraintLayout.OnKeyBackPressListener, View.OnClickListener, VideoPlayCallback {

    companion object {
        private const val shareKey = "KEY_VIDEO_SHARE"

        /**
         * Frame images loaded through BitmapCache. FrameOrder yields 1-based positions into this
         * array, so a value n picks element n-1.
         */
        private val loadingFrames: Array<String> = arrayOf(
            "loading/1.png",
            "loading/2.png",
            "loading/3.png"
        )
    }

    private var dialogView: View? = null
    private var maxHeight: Int = 0
    private var maxWidth: Int = 0
    private var totalWidth: Int = 0
    /**
     * Largest width and height over the townlet's element works. maxWorkHeight scales the wall so
     * that the tallest work fills maxHeight.
     */
    private var maxWorkHeight: Int = 0
    private var maxWorkWidth: Int = 0
    private var mTownlet: Townlet? = null
    /**
     * currentX, endX and startX are recomputed by loadTownlet and passed to both walls. currentX
     * ends as the summed width, startX as the last work's offset, and endX as that offset plus the
     * person's span.
     */
    private var currentX: Int = 0
    private var endX: Int = 0
    private var startX: Int = 0
    private var loadFailed: Boolean = false
    /**
     * True from the start of a video render until its callback runs; playVideo does nothing while
     * it is set.
     */
    private var loading: Boolean = false
    /**
     * Generation counter: each render gets the next value, and its callback is ignored unless the
     * value still matches, so only the newest render updates the dialog.
     */
    private var mLoadCount: Int = 0
    private var loadingAnimation: AnimationDrawable? = null

    private var disposable: Disposable? = null
    /**
     * Full width of the share control, captured the first time a progress style needs it and used
     * as the 100% width.
     */
    private var originalButtonWidth = 0

    private val loadingDrawable: AnimationDrawable by lazy {
        ContextCompat.getDrawable(context(), R.drawable.loading_pump) as AnimationDrawable
    }
    /**
     * Progress style of the current upload: 0 is the wave view, 1 grows the load image, and any
     * other value grows the share button itself.
     */
    private var shareMode: Int = 0

    private var windowManager: WindowManager? = null
    private var windowParams: WindowManager.LayoutParams? = null
    private var imageWall: ImageVideoWall? = null
    private var mSaveButton: Button? = null
    private var mShareButton: Button? = null
    private var mShareWaveView: WaveProgressView? = null
    private var mShareLoadImage: ImageView? = null
    private var mShareLoadText: TextView? = null
    private var mShareLoadIcon: ImageView? = null
    private var mShareRecyclerView: RecyclerView? = null
    private var townletWall: TownletVideoWall? = null
    private var mBlurView: BlurView? = null
    private var mLoadingLayout: RelativeLayout? = null
    private var mImageView: ImageView? = null
    private var mCloseButton: ImageView? = null
    private var mHintText: TextView? = null
    private var mPlayButton: ImageView? = null
    private var mLoadingImage: ImageView? = null
    private var mRetryButton: Button? = null
    private var mShareLayout: RelativeLayout? = null
    private lateinit var mShareFrame: FrameLayout

    private var mContentLayout: BackPressConstraintLayout? = null
    /**
     * After loadTownlet this is the index of the last element work, that is the element count
     * minus one; it is -1 before any load.
     */
    private var currentIndex = -1
    /**
     * rightUnit of the townlet whose render was last started. A matching value keeps loadTownlet
     * from starting another render, and the render callback resets it to -1.
     */
    private var mLastRightUnit: Long = -1L

    /**
     * Construction only inflates and wires the views; nothing appears until reattachView adds
     * dialogView to the window manager.
     */
    init {
        initView()
        currentIndex = -1
    }

    private fun initView() {
        windowManager = (mActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager)

        windowParams = WindowManager.LayoutParams().apply {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
            format = PixelFormat.RGBA_8888
            // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it.
            // With MATCH_PARENT on both axes, the overlay covers the whole screen.
            flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL

            format = PixelFormat.TRANSLUCENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            width = WindowManager.LayoutParams.MATCH_PARENT
            gravity = Gravity.CENTER
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        }

        val inflater = LayoutInflater.from(mActivity)
        // Inflated with no parent. It only gains one when reattachView adds it to the window
        // manager, and isShowing relies on that.
        dialogView = inflater.inflate(R.layout.dialog_video, null).apply {
            val view = this

            mContentLayout = view.findViewById(R.id.cl_content)
            imageWall = view.findViewById(R.id.imageWallDialog)
            mSaveButton = view.findViewById(R.id.btnSave)
            mShareButton = view.findViewById(R.id.btnShare)
            mShareWaveView = view.findViewById(R.id.btnShareWave)
            mShareLoadImage = view.findViewById(R.id.btnShareLoad)
            mShareLoadText = view.findViewById(R.id.btnShareLoadText)
            mShareLoadIcon = view.findViewById(R.id.btnShareLoadIcon)
            mShareRecyclerView = view.findViewById(R.id.rvShare)
            mCloseButton = view.findViewById(R.id.ivCloseDialog)
            mBlurView = view.findViewById(R.id.blurView)
            mLoadingImage = view.findViewById(R.id.ivLoading)
            mLoadingLayout = view.findViewById(R.id.rlLoadingLayout)
            mPlayButton = view.findViewById(R.id.ivPlay)
            mImageView = view.findViewById(R.id.ivImage)
            mHintText = view.findViewById(R.id.tvHint)
            mRetryButton = view.findViewById(R.id.btnRetry)
            mShareLayout = view.findViewById(R.id.rlShareLayout)
            mShareFrame = view.findViewById(R.id.flShare)

            mPlayButton?.setOnClickListener(this@VideoDialog)
            mSaveButton?.setOnClickListener(this@VideoDialog)
            mShareButton?.setOnClickListener(this@VideoDialog)
            mShareWaveView?.setOnClickListener(this@VideoDialog)
            // The content layout reports the back key to onKeyBack, which dismisses the dialog.
            mContentLayout!!.setKeyBackPressListener(this@VideoDialog)
            mBlurView?.setOnClickListener(this@VideoDialog)
            mCloseButton?.setOnClickListener(this@VideoDialog)
            mRetryButton?.setOnClickListener(this@VideoDialog)

            // Size the share button and its loading bar to the share frame once it is measured
            mShareFrame.runOnLayout {
                val buttonParams = mShareButton!!.layoutParams
                buttonParams.width = mShareFrame.measuredWidth
                mShareButton!!.layoutParams = buttonParams
                val loadParams = mShareLoadImage!!.layoutParams
                loadParams.width = mShareFrame.measuredWidth
                mShareLoadImage!!.layoutParams = loadParams
                mShareWaveView?.setBgWidthPx(mShareFrame.measuredWidth)
                mShareWaveView?.setBgHeightPx(mShareFrame.measuredHeight)
            }
        }
        // The image wall calls onStart and onVideoStop, which toggle the play button and post the
        // music events.
        imageWall?.setPlayCallback(this)
        mLoadingImage?.setImageDrawable(loadingDrawable)
        mShareRecyclerView?.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        // Channel taps share the townlet's stored shareUrl. The panel is only opened from the
        // upload flow, after shareUrl is known.
        mShareRecyclerView?.adapter = ShareChannelAdapter { _, iconRes ->
            shareToChannel(mTownlet!!.shareUrl!!, iconRes)
        }
    }

    /**
     * Resets all layout state and rebuilds the wall from the townlet. It must run before any click
     * can act, since onClick returns while mTownlet is null.
     */
    private fun loadTownlet(townlet: Townlet) {
        mTownlet = townlet

        currentX = 0
        endX = 0
        startX = 0
        currentIndex = -1
        totalWidth = 0
        maxWorkWidth = 0
        maxWorkHeight = 0
        // Both walls are capped at 60% of the screen; for example, a 2000 px tall screen gives
        // maxHeight 1200.
        maxHeight = (BitmapUtil.getHeightPixels()*0.6f).toInt()
        maxWidth = (BitmapUtil.getWidthPixels()*0.6f).toInt()

        // Requires elementData to be non-null. totalWidth sums the width of every element work.
        for (work in mTownlet!!.elementData!!) {
            totalWidth += work.width
            if (work.width > maxWorkWidth) {
                maxWorkWidth = work.width
            }
            if (work.height > maxWorkHeight) {
                maxWorkHeight = work.height
            }
        }

        val layoutParams = imageWall!!.layoutParams
        // Keeps the widest work's aspect ratio at maxHeight, multiplying before the integer
        // division. Example: maxWorkWidth 300, maxWorkHeight 400 and maxHeight 1200 give 900 px.
        layoutParams.width = maxWorkWidth * maxHeight / maxWorkHeight
        layoutParams.height = maxHeight
        imageWall!!.layoutParams = layoutParams

        // Screen pixels per work unit vertically; the example above gives 1200 / 400 = 3.0.
        val heightRatio = maxHeight.toFloat() / maxWorkHeight
        val bgWorks = ArrayList<DrawWork>()
        val imagesData = ArrayList<DrawWork>()

        mTownlet?.bgData?.let { bgData ->
            for (drawWork in BitmapUtil.getSortDatas(bgData)) {
                // Background works repeat across the whole strip, so each one gets a repeat width
                // derived from the widest work and the total width.
                drawWork.repeatWidth = drawWork.getAllWidth(maxWorkWidth, totalWidth).toInt()
                bgWorks.add(drawWork)
            }
        }
        mTownlet?.elementData?.let { elementData ->
            for (work in elementData) {
                val workWidth = work.width
                for (drawWork in work.data) {
                    drawWork.workWidth = currentX
                    imagesData.add(drawWork)
                }
                currentIndex++
                endX = currentX
                currentX = endX + workWidth
            }
        }
        // startX marks the last work's offset. endX then extends by the person's map span; for
        // example, mapx 20 and mapendx 80 add 60.
        startX = endX
        mTownlet?.person?.let { person ->
            endX += person.mapendx - person.mapx
        }
        BitmapUtil.getSortDatas(imagesData)
        // Backgrounds are appended after the element drawings, so they come last in the list
        // handed to the wall.
        imagesData.addAll(bgWorks)
        imageWall!!.setData(imagesData, mTownlet!!, heightRatio, endX, startX, currentIndex, totalWidth, maxWorkHeight)

        mPlayButton?.visibility = View.VISIBLE
        mShareLayout?.visibility = View.GONE
        // shareMode still holds the previous upload's style here, so this clears whichever
        // progress view that upload used.
        resetShareButtons()

        // The stored video matches the current rightUnit and has played, so save and share are
        // enabled at once and no render starts.
        if (mTownlet!!.rightUnit == mTownlet!!.videoRightUnit && mTownlet!!.hasPlayVideo) {
            mLoadingLayout?.visibility = View.GONE
            mSaveButton?.alpha = 1f
            mShareButton?.alpha = 1f
            mSaveButton?.isEnabled = true
            mShareButton?.isEnabled = true

            showLoadErrorImage()
        } else {
            mLoadingLayout?.visibility = View.VISIBLE
            mSaveButton?.alpha = 0.5f
            mShareButton?.alpha = 0.5f
            mSaveButton?.isEnabled = false
            mShareButton?.isEnabled = false
            showLoadingAnimation()
            // A render already started for this rightUnit is not restarted; its callback will
            // update the dialog.
            if (mLastRightUnit != mTownlet!!.rightUnit) {
                loadVideo(imagesData, heightRatio)
            }
            mLastRightUnit = mTownlet!!.rightUnit
        }
    }

    /**
     * Runs only when the current user has an image; otherwise the image view keeps what it showed
     * before.
     */
    private fun showLoadingAnimation() {
        val userInfo = UserInfo.getCurrUserInfo()
        userInfo?.image?.let { userImg ->
            showLoadErrorImage()
            buildLoadingAnimation(userImg)
            loadingAnimation?.let {
                mImageView?.setImageDrawable(it)
                it.start()
            }
        }
    }

    private fun buildLoadingAnimation(data: Image) {
        loadingAnimation = AnimationDrawable()

        if (loadingFrames.size >= 3) {
            // Builds a looping animation at 150 ms per frame, in the order FrameOrder returns. A
            // null order leaves the animation with no frames.
            FrameOrder.get()?.forEach {
                val drawable = BitmapDrawable(context().resources, BitmapCache.get(mActivity).load(loadingFrames[it - 1]))
                // Clearing the paint flags turns off bitmap filtering, so scaled pixel frames keep
                // hard edges.
                drawable.paint.flags = 0
                loadingAnimation?.addFrame(drawable, 150)
            }
        }

        loadingAnimation?.isOneShot = false
    }

    /**
     * Stops the loading animation before replacing the image, so a drawable that is no longer
     * shown keeps no frames running.
     */
    private fun showLoadErrorImage() {
        loadingAnimation?.let {
            if (it.isRunning) it.stop()
        }
        val bitmap = BitmapCache.get(mActivity).load("loading/load_error.png")
        bitmap?.let {
            mImageView?.setImageBitmap(it)
            val drawable = mImageView?.drawable as? BitmapDrawable
            drawable?.paint?.flags = 0
        }
    }

    /**
     * With townletData, a new TownletVideoWall is built and started. Without it, as on retry, the
     * last wall is started again with the data it already holds. loadFailed is cleared either way.
     */
    private fun loadVideo(townletData: List<DrawWork>? = null, heightRatio: Float? = 1f) {
        loadFailed = false

        townletData?.let {
            loading = true
            mLoadCount++
            val pos = mLoadCount
            val startTime = System.currentTimeMillis()

            townletWall = TownletVideoWall(mActivity, pos) { wallPos, videoPath ->
                // Ignore results from an older load
                if (wallPos != mLoadCount) return@TownletVideoWall

                // Any finished render clears the playback block and the rightUnit guard, so a
                // later loadTownlet may render again.
                loading = false
                mLastRightUnit = -1L
                // A dialog closed while its video was made shows and plays nothing; the next
                // loadTownlet starts from the townlet's state.
                if (!isShowing()) return@TownletVideoWall

                // An empty path is a failed render: the retry hint and button appear, and save and
                // share stay disabled.
                if (TextUtils.isEmpty(videoPath)) {
                    mHintText?.text = context().getText(R.string.tip_retry_video)
                    mRetryButton?.visibility = View.VISIBLE

                    loadFailed = true
                    doAnalytics.logEvent("街道分享窗_生成失败", null)
                        .logEventFacebook("street_share_fail", null)
                } else {
                    doAnalytics.logEvent(
                        "街道分享窗_生成成功",
                        getAnalyticsBundle("时间" to (System.currentTimeMillis() - startTime).toString())
                    )
                        .logEventFacebook(
                            "street_share_success",
                            getAnalyticsBundle("time" to (System.currentTimeMillis() - startTime).toString())
                        )
                    mLoadingLayout?.visibility = View.GONE
                    mSaveButton?.alpha = 1f
                    mShareButton?.alpha = 1f
                    mSaveButton?.isEnabled = true
                    mShareButton?.isEnabled = true
                    // The tag marks the click as programmatic, so onClick skips the click sound
                    // and playback starts by itself.
                    mPlayButton?.tag = "call"
                    mPlayButton?.callOnClick()
                }
                // Whatever the result, the preview image falls back to the static error image.
                showLoadErrorImage()
            }
            // The render wall gets the same offsets that loadTownlet computed, plus maxWorkWidth,
            // which the image wall is not given.
            townletWall?.setData(it, mTownlet!!, heightRatio!!, endX, startX, currentIndex, totalWidth, maxWorkWidth, maxWorkHeight)
        }

        townletWall?.start()
    }

    private fun playVideo() {
        // No playback while a render is running; the play button then stays visible.
        if (loading) return

        mPlayButton?.visibility = View.GONE
        // Posts two music events before the wall plays; onVideoStop and dismiss post the paired
        // events.
        RxBus.getInstance().post("MUSIC_PLAY_PAUSE", MusicEvent(1, 0))
        RxBus.getInstance().post("MUSIC_PLAY_PAUSE", MusicEvent(3, 1, true))
        imageWall?.play()
    }

    /**
     * type is 1 for save and 0 for share; the share path broadcasts the file and then uploads it.
     */
    private fun saveOrShare(type: Int, videoPath: String?) {
        // A null path only shows a waiting toast.
        if (videoPath == null) {
            toastOne(R.string.tip_preparing_video)
            return
        }

        // A video that has not played counts as not ready. The townlet is reloaded, which starts a
        // render unless one for this rightUnit is already under way.
        if (!mTownlet!!.hasPlayVideo) {
            toastOne(R.string.tip_retry_video)
            loadTownlet(mTownlet!!)
            return
        }

        val notEmptyFile = videoPath.isNotEmpty()
        if (type == 0) {
            if (notEmptyFile) {
                // Sharing first announces the file to the gallery, then uploads it only if it
                // exists on disk.
                ShareUtil.sendGalleyBroadcast(context(), videoPath)
                uploadVideoIfExists(videoPath)
            }
        } else if (type == 1) {
            if (notEmptyFile) {
                saveVideo(videoPath)
            } else {
                context().toastOne(R.string.tip_retry_video)
            }
        }
    }

    /**
     * Used when a cached share link is reused. It fakes progress from 1 to 100 over 500 ms, then
     * restores the share button and opens the panel.
     */
    private fun startProgressAnimation() {
        val valueAnimator = ValueAnimator.ofFloat(1F, 100F).apply {
            duration = 500L
            addUpdateListener { animator ->
                val value = animator.animatedValue as Float
                updateProgress(value.toInt())
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    resetShareButtons()
                    showSharePanel(mTownlet!!.shareUrl!!)
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
        }
        valueAnimator.start()
    }

    private fun updateProgress(value: Int) {
        val showValue = "$value%"
        when (shareMode) {
            // wave progress
            0 -> {
                mShareWaveView?.setProgress(value)
                mShareLoadText?.text = showValue
            }
            // growing loading bar
            1 -> {
                mShareLoadText?.text = showValue
                // Width grows linearly from dp(50) at 1% to originalButtonWidth at 100%. Example:
                // originalButtonWidth 600 and dp(50) 150 give 450/99 ≈ 4.55 per step, so 50% gives
                // 150 + 4.55 × 49 ≈ 372 px.
                val dpSize = (originalButtonWidth-dp(50)) / 99f
                val width = (dp(50) + dpSize * (value - 1)).toInt()
                val lp = mShareLoadImage!!.layoutParams
                lp.width = width
                mShareLoadImage!!.layoutParams = lp
            }
            // growing share button
            else -> {
                mShareButton!!.text = showValue
                // Same linear growth as mode 1, applied to the share button instead of the load
                // image.
                val dpSize = (originalButtonWidth-dp(50)) / 99f
                val width = (dp(50) + dpSize * (value - 1)).toInt()
                val lp = mShareButton!!.layoutParams
                lp.width = width
                mShareButton!!.layoutParams = lp
            }
        }
    }

    /**
     * Puts the chosen style at 1% before the upload starts. Mode 0 hides the share button, and the
     * other modes disable it, so it cannot start a second upload.
     */
    private fun resetProgressState() {
        when (shareMode) {
            0 -> {
                mShareButton?.visibility = View.GONE
                mShareWaveView!!.visibility = View.VISIBLE
                mShareWaveView!!.startWave()
                mShareWaveView!!.setProgress(0f)
                mShareLoadText!!.visibility = View.VISIBLE
                mShareLoadText!!.text = "1%"
            }
            1 -> {
                mShareLoadImage?.visibility = View.VISIBLE
                mShareLoadText?.visibility = View.VISIBLE
                mShareLoadIcon?.visibility = View.VISIBLE
                mShareLoadText?.text = "1%"
                val lp = mShareLoadImage!!.layoutParams
                // Captures the full width once, before shrinking the control to dp(50); later
                // uploads reuse that width.
                if (originalButtonWidth == 0) originalButtonWidth = lp.width
                lp.width = dp(50)
                mShareLoadImage!!.layoutParams = lp
                mShareButton!!.text = ""
                mShareButton!!.isEnabled = false

            }
            else -> {
                mShareButton!!.isEnabled = false
                mShareButton!!.text = "1%"
                val lp = mShareButton!!.layoutParams
                if (originalButtonWidth == 0) originalButtonWidth = lp.width
                lp.width = dp(50)
                mShareButton!!.layoutParams = lp
                mLoadingImage!!.visibility = View.VISIBLE
                loadingDrawable.start()
            }
        }
    }

    /**
     * Undoes resetProgressState for the current shareMode. Each branch restores only its own
     * views, so it must run with the same shareMode that set the progress up.
     */
    private fun resetShareButtons() {
        when (shareMode) {
            0 -> {
                mShareButton?.visibility = View.VISIBLE
                mShareWaveView?.visibility = View.GONE
                mShareLoadText?.visibility = View.GONE
                mShareWaveView!!.reset()
            }
            1 -> {
                mShareLoadImage?.visibility = View.GONE
                mShareLoadText?.visibility = View.GONE
                mShareLoadIcon?.visibility = View.GONE
                mShareButton!!.setText(R.string.share)
                mShareButton!!.isEnabled = true
            }
            else -> {
                mLoadingImage!!.visibility = View.GONE
                loadingDrawable.stop()
                mShareButton!!.setText(R.string.share)
                mShareButton!!.isEnabled = true
                val lp = mShareButton!!.layoutParams
                // Restores the full width captured in resetProgressState.
                lp.width = originalButtonWidth
                mShareButton!!.layoutParams = lp
            }
        }
    }

    /**
     * Maps the tapped icon to an analytics channel id and a target package, then hands the message
     * to ShareActivity through DataHolder. An unmapped icon, such as the more icon, logs nothing
     * and passes an empty package.
     */
    private fun shareToChannel(shareUrl: String, drawableId: Int?) {
        var pkgName: String? = null
        var channel: String? = null
        var isInstalled = true

        when (drawableId) {
            R.drawable.icon_social_fb -> {
                channel = "4"
                pkgName = "com.facebook.katana"
            }
            R.drawable.icon_social_whatsapp -> {
                channel = "1"
                pkgName = "com.whatsapp"
            }
            R.drawable.icon_social_messenger -> {
                channel = "2"
                pkgName = "com.facebook.orca"
            }
            R.drawable.icon_social_ins -> {
                channel = "3"
                pkgName = "com.instagram.android"
            }
            R.drawable.icon_social_snap -> {
                channel = "5"
                pkgName = "com.snapchat.android"
            }
            R.drawable.icon_social_twitter -> {
                channel = "6"
                pkgName = "com.twitter.android"
            }
        }
        pkgName?.let {
            // isInstalled stays true when the app is installed or no package applies, such as the
            // generic "more" channel. It becomes false only when a mapped app is missing, and then
            // nothing is launched.
            isInstalled = try {
                context().packageManager.getPackageInfo(it, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        channel?.let {
            doAnalytics.logEvent("街道分享窗_分享", getAnalyticsBundle("渠道" to it))
                .logEventFacebook("street_share_share", getAnalyticsBundle("channel" to it))
        }
        // The icon_social_fb channel gets the bare URL; every other channel gets the URL inside
        // the share_street_msg text.
        val content = if (drawableId != R.drawable.icon_social_fb) context().getString(R.string.share_street_msg, shareUrl) else shareUrl

        if (!isInstalled) return

        // ShareActivity reads the message and the package from DataHolder under its keys. The
        // panel closes once the activity is started.
        DataHolder.getInstance().put(ShareActivity.KEY_DATA, content)
        DataHolder.getInstance().put(ShareActivity.KEY_ACTION, pkgName ?: "")
        val intent = Intent(context(), ShareActivity::class.java)
        mActivity.startActivityForResult(intent, 10)
        mShareLayout!!.visibility = View.GONE
    }

    private fun uploadVideoIfExists(videoPath: String) {
        if (File(videoPath).exists()) {
            uploadFile(videoPath)
        }
    }

    /**
     * With one channel or none, shares straight through the generic channel. Otherwise it toggles
     * the channel panel, so a second call hides it.
     */
    private fun showSharePanel(shareUrl: String) {
        val adapter = mShareRecyclerView?.adapter
        val size = if (adapter != null) adapter.itemCount else 1
        if (size <= 1) {
            shareToChannel(shareUrl, R.drawable.icon_social_more)
        } else {
            mShareLayout?.let {
                if (it.visibility == View.GONE) {
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Saves only when permission is granted; a refusal does nothing here.
     */
    private fun saveVideo(videoPath: String) {
        PermissionManager.getInstance().checkPermission(
            context(), 1, object : PermissionManager.PermissionCallback {
                override fun onResult(granted: Boolean) {
                    if (granted) {
                        saveVideoToGallery(videoPath)
                    }
                }
            },
            {
            }
        )
    }

    /**
     * Writes the townlet on an io thread and notifies listeners after the write completes. Since
     * no observeOn is set, that notification also runs on the io thread. Errors are ignored.
     */
    private fun saveTownletToDb() {
        if (mTownlet == null || mTownlet?.uuid == null) return
        @Suppress("CheckResult")
        Observable.create<Unit> { emitter ->
            RealmProvider.getRealm()?.insertOrUpdate(mTownlet!!)
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .subscribe({
            }, {
            }, {
                // 发出事件，以同步数据
                mTownlet!!.notifyTownletChanged()
            })
    }

    /**
     * Copies the temp video into the townlet video directory under a name built from the uuid. On
     * the main thread it then adds the file to the gallery and shows a toast.
     */
    private fun saveVideoToGallery(videoPath: String) {
        @Suppress("CheckResult")
        Observable.create<Array<String>> { emitter ->
            val dir = StorageUtils.getVideoTownletDirectory()
            val destFile = File(dir, "PixelFun${mTownlet!!.uuid}.mp4")

            if (File(videoPath).exists()) {
                val from = File(videoPath).source()
                val to = destFile.sink().buffer()
                to.writeAll(from)
                to.flush()
                to.close()
                from.close()
            }
            emitter.onNext(arrayOf(destFile.path))
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                it.forEach {
                    ShareUtil.saveFileToGallery(it)
                }
                context().toastOne(R.string.saved_gallery)
            }, {
                it.printStackTrace()
            })
    }

    /**
     * Fetches the server time, then either reuses the cached share link or uploads the file with a
     * signature built from that time. Values arrive through onNext, and the final state is handled
     * on completion.
     */
    private fun uploadFile(videoPath: String) {
        val app = context() as GodApp
        val file = File(videoPath)
        // A new progress style is picked for each upload.
        shareMode = GameProps.randomLoadingIndex()
        resetProgressState()

        val logTime = System.currentTimeMillis()
        // progress ends as 100 after a reply with a URL, 0 for a cached link, and -1 on error. The
        // completion callback reads it to decide what to show.
        var progress = 0
        disposable = NetHelper.getApi().getServerTime()
            .flatMap { time ->
                val serverTime = time.toLong()
                val shareUrl = mTownlet?.shareUrl
                // Reuse the existing share link while it has not expired
                if (!shareUrl.isNullOrEmpty() && serverTime <= mTownlet!!.expireDate) {
                    return@flatMap Observable.create<ShareInfo> { emitter ->
                        val cachedUrl = mTownlet!!.shareUrl!!
                        val expireDate = mTownlet!!.expireDate
                        emitter.onNext(ShareInfo(cachedUrl, expireDate, true))
                        emitter.onComplete()
                    }
                }
                val shareInfo = ShareInfo()
                Observable.create<ShareInfo> { emitter ->
                    val api = NetHelper.getApi()
                    val appKey = app.shareAppKey
                    // The signature is a SHA-256 over the server time string, the package name and
                    // the app's share secret.
                    val sign = EncryptUtil.sha256Encrypt(time + "com.evrarel.pixelworld" + app.shareSecretKey)
                    val part = MultipartBody.Part.createFormData(
                        "file",
                        file.name,
                        ProgressRequestBody(RequestBody.create("video/mp4".toMediaType(), file), shareInfo, emitter)
                    )
                    // blockingFirst waits on this io thread for the upload reply.
                    val reply = api.uploadVideo(appKey, sign, time, "android", part, mTownlet!!.assets).blockingFirst()
                    // A reply without a share URL is a failed upload.
                    if (reply.shareUrl.isNullOrEmpty()) {
                        emitter.onError(IOException("The upload's reply has no share URL"))
                    } else {
                        emitter.onNext(reply)
                        emitter.onComplete()
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A cached link sets progress to 0, so completion runs the fake progress
                // animation.
                if (!it.isCache) {
                    progress = 100
                    it.progress?.let { p ->
                        progress = (p.currentLength*100/p.totalLength).toInt()
                        if (progress < 1) {
                            progress = 1
                        } else if (progress > 99) {
                            progress = 99
                        }
                    }
                    // When the value carries a share URL, that URL and its expiry are stored on
                    // the townlet and persisted.
                    if (it.shareUrl != null) {
                        progress = 100
                        mTownlet!!.shareUrl = it.shareUrl
                        mTownlet!!.expireDate = it.expiredDate
                        saveTownletToDb()
                        doAnalytics.logEvent(
                            "街道分享窗_上传成功",
                            getAnalyticsBundle("时间" to (System.currentTimeMillis() - logTime).toString())
                        )
                            .logEventFacebook(
                                "street_upload_success",
                                getAnalyticsBundle("time" to (System.currentTimeMillis() - logTime).toString())
                            )
                    }
                    updateProgress(progress)
                } else {
                    progress = 0
                }
            }, {
                // On error, the share control is restored and no panel opens. An error ends the
                // stream, so the completion branch does not run.
                progress = -1
                it.printStackTrace()
                doAnalytics.logEvent("街道分享窗_上传失败", null)
                    .logEventFacebook("street_upload_fail", null)
                toastOne(R.string.network_error)
                resetShareButtons()
            }, {
                // 100 opens the panel at once, and 0 (a cached link) first plays the fake
                // progress. Any other value does nothing.
                when (progress) {
                    100 -> {
                        resetShareButtons()
                        showSharePanel(mTownlet!!.shareUrl!!)
                    }
                    0 -> startProgressAnimation()
                }
            })
    }

    /**
     * Stops playback, cancels an upload in flight and removes the window; failures are printed and
     * onDismiss still runs. A render in progress is not stopped, but its result is dropped while
     * the dialog is not showing.
     */
    fun dismiss() {
        RxBus.getInstance().post("MUSIC_PLAY_PAUSE", MusicEvent(3, 0))
        try {
            imageWall?.stop()
            showLoadErrorImage()
            disposable?.apply {
                if (!isDisposed) dispose()
            }
            disposable = null
            loadingDrawable.stop()
            loadingAnimation = null
            windowManager!!.removeView(dialogView)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        onDismiss()
    }

    /**
     * True while dialogView is attached, that is after reattachView and before it is removed.
     */
    fun isShowing(): Boolean {
        dialogView?.let {
            return it.parent != null
        }
        return false
    }

    /**
     * Stops both walls without removing the window.
     */
    fun pauseWalls() {
        imageWall?.stop()
        townletWall?.stop()
    }

    /**
     * Removes the view first if it is attached, because adding a view that already has a parent
     * throws. Synchronized, so two calls cannot interleave their remove and add steps.
     */
    @Synchronized
    fun reattachView() {
        try {
            if (dialogView!!.parent != null) {
                imageWall?.stop()
                windowManager!!.removeView(dialogView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            windowManager!!.addView(dialogView, windowParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onKeyBack() {
        dismiss()
    }

    /**
     * Called by the image wall when playback ends. It restores the play button and posts the music
     * events paired with those in playVideo.
     */
    override fun onVideoStop() {
        mPlayButton?.visibility = View.VISIBLE

        RxBus.getInstance().post("MUSIC_PLAY_PAUSE", MusicEvent(3, 0))
        RxBus.getInstance().post("MUSIC_PLAY_PAUSE", MusicEvent(1, 1))
    }

    /**
     * Public entry for showing a townlet; when the townlet is complete, it logs a completion event
     * first.
     */
    fun updateTownlet(mTownlet: Townlet) {
        if (mTownlet.hasComplete)
            doAnalytics.logEvent("街道_填完分享", null)
        loadTownlet(mTownlet)
    }

    /**
     * Returns when no townlet is loaded or when CommonUtil.isFastClick returns false.
     */
    override fun onClick(v: View?) {
        if (mTownlet == null) return
        if (!CommonUtil.isFastClick()) return

        // Programmatic clicks carrying the tag call clear it and skip the click sound.
        if (v?.tag != null && "call" == v.tag) {
            v.tag = null
        } else {
            SoundPoolPlayerUtil.playOld(mActivity, R.raw.sound_color)
        }
        when(v?.id) {
            R.id.ivPlay -> {
                playVideo()
                doAnalytics.logEvent("街道分享窗_播放", null)
                    .logEventFacebook("street_share_play", null)
            }
            R.id.btnSave -> {
                requestPermissionAndSave(type = 1)
                doAnalytics.logEvent("街道分享窗_保存", null)
                    .logEventFacebook("street_share_save", null)
            }
            R.id.btnShare -> {
                // The share button starts the upload while the panel is hidden, and closes the
                // panel while it is shown.
                if (mShareLayout!!.visibility == View.GONE) {
                    requestPermissionAndSave(type = 0)
                } else {
                    mShareLayout!!.visibility = View.GONE
                }
            }
            R.id.btnRetry -> {
                val context = context()
                // Retry reuses the last TownletVideoWall by calling loadVideo with no data.
                mHintText?.text = context.getText(R.string.tip_preparing_video)
                mRetryButton?.visibility = View.GONE
                showLoadingAnimation()
                loadVideo()

                doAnalytics.logEvent("街道分享窗_重试", null)
                    .logEventFacebook("street_share_retry", null)
            }
            // The blur view has a listener so that its taps are consumed here instead of reaching
            // the views beneath it; no action follows.
            R.id.blurView -> {

            }
            R.id.ivCloseDialog -> {
                dismiss()
            }
        }
    }

    /**
     * Save and share both use the townlet's temp video path; the action runs only after permission
     * is granted.
     */
    private fun requestPermissionAndSave(type: Int, autoCall: Boolean = true) {
        PermissionManager.getInstance().checkPermission(
            context(), 1, object : PermissionManager.PermissionCallback {
                override fun onResult(granted: Boolean) {
                    if (granted) {
                        saveOrShare(type, mTownlet!!.tempVideoFile.absolutePath)
                    }
                }
            },
            {
            },
            autoCall
        )
    }

    /**
     * Called by the image wall through VideoPlayCallback; starts playback the same way as the play
     * button does.
     */
    override fun onStart() {
        playVideo()
    }

}
