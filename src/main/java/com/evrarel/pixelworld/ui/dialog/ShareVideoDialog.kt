/*
 * Shows a full-screen panel window that previews a townlet's works on a playable video wall,
 * renders an MP4 of them in the background, and lets the user save that video to the gallery or
 * upload it and pass the share link to another app. bindTownlet lays out the works and decides
 * whether a new render is needed. VideoGenerator reports back through onVideoGenerated, which
 * unlocks the save and share buttons and starts playback. Saving and sharing both pass a storage
 * permission check, after which handleVideoAction either copies the temp video to the video
 * directory or uploads it. An upload is skipped in favour of the stored share URL until the server
 * timestamp passes the townlet's expiry date. reshow attaches the window and dismiss detaches it,
 * and the layout fields are reset on every bind.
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

import app.adapters.SocialAppAdapter
import app.bitmap.BitmapManagerProvider
import eventbus.AppEventBus
import cache.DataCache
import app.drawing.VideoPlayCallback
import com.evrarel.pixelworld.GodApp
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.ShareActivity
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Image
import com.evrarel.pixelworld.bean.ShareInfo
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.ui.widget.BackPressConstraintLayout
import com.evrarel.pixelworld.ui.widget.WaveProgressView
import com.evrarel.pixelworld.ui.widget.blur.BlurView
import com.evrarel.pixelworld.utils.BitmapUtil
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.EncryptUtil
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.ShareUtil
import com.evrarel.pixelworld.utils.StorageUtils
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.toastOne
import com.evrarel.pixelworld.wall.ImageVideoWall
import cache.TownletCacheHolder
import event.MusicCommand
import helper.ContextHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.IOException
import network.ProgressRequestBody
import network.RetrofitProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.buffer
import okio.sink
import okio.source
import app.draw.PermissionManager
import app.video.VideoGenerator
import io.reactivex.schedulers.Schedulers
import video.loadingFrameOrder

/**
 * Owns its views and its WindowManager entry directly rather than using a Dialog, so one instance
 * can be bound to new townlets and re-added with reshow. It also receives back presses from the
 * content layout, clicks on its controls and play callbacks from the video wall.
 */
class ShareVideoDialog(
    private val activity: Activity,
    private val rootLayout: ViewGroup,
    private val completion: (Any?, Any?) -> Unit,
    private val onDismiss: () -> Unit
) : BackPressConstraintLayout.KeyBackPressListener, View.OnClickListener, VideoPlayCallback {
    companion object {
        private const val videoShareKey = "KEY_VIDEO_SHARE"
        /**
         * Asset paths of the loading animation frames. loadingFrameOrder returns 1-based indexes
         * into this array, so index 1 reads loading/1.png.
         */
        private val loadingFrames: Array<String> = arrayOf(
            "loading/1.png",
            "loading/2.png",
            "loading/3.png"
        )
    }

    private var windowManager: WindowManager? = null
    private var windowParams: WindowManager.LayoutParams? = null

    private var imageVideoWall: ImageVideoWall? = null
    private var btnSave: Button? = null
    private var btnShare: Button? = null
    private var btnShareWave: WaveProgressView? = null
    private var btnShareLoad: ImageView? = null
    private var btnShareLoadText: TextView? = null
    private var btnShareLoadIcon: ImageView? = null
    private var rvShare: RecyclerView? = null
    private var videoGenerator: VideoGenerator? = null
    private var blurView: BlurView? = null
    private var rlLoadingLayout: RelativeLayout? = null
    private var ivImage: ImageView? = null
    private var ivCloseDialog: ImageView? = null
    private var tvHint: TextView? = null
    private var ivPlay: ImageView? = null
    private var ivLoading: ImageView? = null
    private var btnRetry: Button? = null
    private var rlShareLayout: RelativeLayout? = null
    private lateinit var flShare: FrameLayout

    private var clContent: BackPressConstraintLayout? = null
    private var rootView: View? = null

    /**
     * rightUnit of the townlet a render was last started for. -1 means none, so the next bind that
     * needs a video starts a render again.
     */
    private var lastRightUnit: Long = -1
    /**
     * Lazy, so the drawable is looked up only when initView or a share style first uses it.
     */
    private val loadingAnimation by lazy {
        createLoadingAnimation(this)
    }

    /**
     * Bounds of the preview, each 60% of the screen, filled in by bindTownlet.
     */
    private var maxHeight = 0
    private var maxWidth = 0
    /**
     * Sum of all work widths, plus the largest work width and height, in the works' own units. All
     * three are recomputed on every bind.
     */
    private var totalWidth = 0
    private var maxWorkHeight = 0
    private var maxWorkWidth = 0
    private var townlet: Townlet? = null
    /**
     * workOffsetX is the running left edge while works are laid side by side. mapOffsetX and
     * mapStartX end at the start of the last work, and mapOffsetX is then extended by the person's
     * map span. workIndex ends as the index of the last work.
     */
    private var workOffsetX = 0
    private var mapOffsetX = 0
    private var mapStartX = 0
    private var workIndex = 0

    /**
     * Set when a render returns no URL and cleared at the start of every render.
     */
    private var renderFailed = false
    /**
     * True from the start of a new VideoGenerator until its result arrives. playVideo does nothing
     * while it is set.
     */
    private var isRendering = false
    /**
     * Incremented for each new generator and passed to it, so onVideoGenerated can drop results of
     * earlier renders.
     */
    private var renderToken = 0

    /**
     * Frame animation shown in ivImage while a video renders. Each showLoadingAnimation call
     * rebuilds it.
     */
    private var loadingDrawable: AnimationDrawable? = null
    /**
     * Subscription of the current upload, disposed in dismiss.
     */
    private var loadDisposable: Disposable? = null
    /**
     * Full width of the share button, captured the first time a progress style shrinks a button. 0
     * means it has not been captured yet.
     */
    private var shareButtonWidth = 0

    /**
     * Progress style of the current upload, picked by GameProps.randomLoadingIndex. 0 uses the
     * wave view, 1 grows the btnShareLoad bar, and any other value grows the share button itself.
     */
    private var shareState = 0

    init {
        initView()
        // This runs after initView so no work is selected until bindTownlet counts them.
        workIndex = -1
    }

    /**
     * Builds the window parameters and the view references once. Nothing is added to the window
     * until reshow runs.
     */
    private fun initView() {
        windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        windowParams = WindowManager.LayoutParams()
        // A panel window whose FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows
        // behind. The second format assignment replaces RGBA_8888 with TRANSLUCENT.
        windowParams!!.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
        windowParams!!.format = PixelFormat.RGBA_8888
        windowParams!!.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        windowParams!!.format = PixelFormat.TRANSLUCENT
        windowParams!!.height = WindowManager.LayoutParams.MATCH_PARENT
        windowParams!!.width = WindowManager.LayoutParams.MATCH_PARENT
        windowParams!!.gravity = Gravity.CENTER
        windowParams!!.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN

        // Inflated with no parent so it can be added straight to the WindowManager.
        rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_video, null)
        clContent = rootView!!.findViewById(R.id.cl_content)
        imageVideoWall = rootView!!.findViewById(R.id.imageWallDialog)
        btnSave = rootView!!.findViewById(R.id.btnSave)
        btnShare = rootView!!.findViewById(R.id.btnShare)
        btnShareWave = rootView!!.findViewById(R.id.btnShareWave)
        btnShareLoad = rootView!!.findViewById(R.id.btnShareLoad)
        btnShareLoadText = rootView!!.findViewById(R.id.btnShareLoadText)
        btnShareLoadIcon = rootView!!.findViewById(R.id.btnShareLoadIcon)
        rvShare = rootView!!.findViewById(R.id.rvShare)
        ivCloseDialog = rootView!!.findViewById(R.id.ivCloseDialog)
        blurView = rootView!!.findViewById(R.id.blurView)
        ivLoading = rootView!!.findViewById(R.id.ivLoading)
        rlLoadingLayout = rootView!!.findViewById(R.id.rlLoadingLayout)
        ivPlay = rootView!!.findViewById(R.id.ivPlay)
        ivImage = rootView!!.findViewById(R.id.ivImage)
        tvHint = rootView!!.findViewById(R.id.tvHint)
        btnRetry = rootView!!.findViewById(R.id.btnRetry)
        rlShareLayout = rootView!!.findViewById(R.id.rlShareLayout)
        flShare = rootView!!.findViewById(R.id.flShare)
        ivPlay?.setOnClickListener(this)
        btnSave?.setOnClickListener(this)
        btnShare?.setOnClickListener(this)
        btnShareWave?.setOnClickListener(this)
        // Back presses delivered to the content layout close the dialog through onBackPressed.
        clContent!!.setKeyBackPressListener(this)

        // Setting a listener on the blur backdrop makes it consume taps; onClick has an empty
        // branch for it.
        blurView?.setOnClickListener(this)
        ivCloseDialog?.setOnClickListener(this)
        btnRetry?.setOnClickListener(this)
        // Runs once flShare has been laid out. The share button, the load bar and the wave
        // background then all take flShare's measured width, which later becomes shareButtonWidth.
        ContextHelper.runOnLayout(flShare) {
            val layoutParams = btnShare!!.layoutParams
            layoutParams.width = flShare.measuredWidth
            btnShare!!.layoutParams = layoutParams

            val layoutParamsShareLoad = btnShareLoad!!.layoutParams
            layoutParamsShareLoad.width = flShare.measuredWidth
            btnShareLoad!!.layoutParams = layoutParamsShareLoad

            btnShareWave?.setBgWidthPx(flShare.measuredWidth)
            btnShareWave?.setBgHeightPx(flShare.measuredHeight)
        }
        // The wall calls onStart and onVideoStop on this dialog.
        imageVideoWall?.setPlayCallback(this)

        ivLoading?.setImageDrawable(loadingAnimation)

        // Horizontal list of share targets. A tap passes the icon's resource id to shareToApp
        // together with the townlet's share URL, which must already be set by then.
        rvShare?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rvShare?.adapter = SocialAppAdapter { _, icon ->
            shareToApp(townlet!!.shareUrl!!, icon)
        }
    }

    /**
     * Undoes what resetUploadProgress set up for the current shareState, returning the share
     * button to its idle label, size and enabled state.
     */
    private fun resetShareViews() {
        when (shareState) {
            // Style 0 only swapped the button with the wave view, so the button's width is left
            // alone.
            0 -> {
                btnShare?.visibility = View.VISIBLE
                btnShareWave?.visibility = View.GONE
                btnShareLoadText?.visibility = View.GONE
                btnShareWave!!.stopWave()
            }
            1 -> {
                btnShareLoad?.visibility = View.GONE
                btnShareLoadText?.visibility = View.GONE
                btnShareLoadIcon?.visibility = View.GONE
                btnShare!!.isEnabled = true
                btnShare!!.setText(R.string.share)
            }
            else -> {
                // This style also stops the spinner and restores the width saved in
                // shareButtonWidth.
                ivLoading!!.visibility = View.GONE
                loadingAnimation.stop()
                btnShare!!.isEnabled = true
                btnShare!!.setText(R.string.share)
                val layoutParams = btnShare!!.layoutParams
                layoutParams.width = shareButtonWidth
                btnShare!!.layoutParams = layoutParams
            }
        }
    }

    /**
     * Shows an upload percentage in the style of the current shareState. In the two bar styles the
     * width grows linearly from 50dp at 1% to shareButtonWidth at 100%. For example, with 50dp at
     * 150px and shareButtonWidth 300, 50% gives 150 + 150 / 99 * 49, about 224px.
     */
    private fun updateProgress(progress: Int) {
        when (shareState) {
            1 -> {
                btnShareLoadText?.text = "$progress%"
                btnShareLoad!!.layoutParams.apply {
                    val w = ContextHelper.dpToPx(50) + (shareButtonWidth - ContextHelper.dpToPx(50)) / 99f * (progress - 1)
                    width = w.toInt()
                    btnShareLoad!!.layoutParams = this
                }
            }
            0 -> {
                btnShareWave?.setProgress(progress.toFloat())
                btnShareLoadText?.text = "$progress%"
            }
            else -> {
                // This style writes the percentage into the share button itself.
                btnShare!!.text = "$progress%"
                btnShare!!.layoutParams.apply {
                    val w = ContextHelper.dpToPx(50) + (shareButtonWidth - ContextHelper.dpToPx(50)) / 99f * (progress - 1)
                    width = w.toInt()
                    btnShare!!.layoutParams = this
                }
            }
        }
    }

    /**
     * Pauses music, stops playback, cancels any upload and detaches the window. Failures are only
     * printed, and onDismiss runs either way.
     */
    fun dismiss() {
        AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(3, 0))
        try {
            imageVideoWall?.stop()
            // Also stops the loading frames and puts the error image back in ivImage.
            showLoadErrorImage()

            loadDisposable?.also {
                if (!it.isDisposed) it.dispose()
            }
            loadDisposable = null

            loadingAnimation.stop()
            loadingDrawable = null

            windowManager!!.removeView(rootView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        onDismiss.invoke()
    }

    /**
     * The dialog counts as showing when the root view has a window parent.
     */
    fun isShowing(): Boolean {
        return rootView?.parent != null
    }

    /**
     * Stops playback and resets the generator's state without detaching the window.
     */
    fun pauseVideo() {
        imageVideoWall?.stop()
        videoGenerator?.resetState()
    }

    override fun onBackPressed() {
        dismiss()
    }

    /**
     * Called by the wall when playback stops. It shows the play button again and posts the reverse
     * of the two music commands that playVideo sends.
     */
    override fun onVideoStop() {
        ivPlay?.visibility = View.VISIBLE
        AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(3, 0))
        AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(1, 1))
    }

    /**
     * Logs a completion event for finished townlets, then binds.
     */
    fun setTownlet(mTownlet: Townlet) {
        if (mTownlet.hasComplete) {
            doAnalytics.logEvent("街道_填完分享", null)
        }
        bindTownlet(mTownlet)
    }

    /**
     * Every control click routes here. Nothing happens before a townlet is bound, or when
     * CommonUtil reports the click as too soon after the previous one.
     */
    override fun onClick(view: View?) {
        townlet ?: return

        if (!CommonUtil.isFastClick()) return

        // Clicks triggered from code carry the "call" tag and skip the click sound
        if (view?.tag != null && "call" == view.tag) {
            // Clears the tag so a later real tap plays the sound again.
            view.tag = null
        } else {
            SoundPoolPlayerUtil.playOld(activity, R.raw.sound_color)
        }

        when (view?.id) {
            R.id.ivPlay -> {
                playVideo()
                doAnalytics.logEvent("街道分享窗_播放", null).logEventFacebook("street_share_play", null)
            }

            R.id.btnSave -> {
                // Type 1 saves to the gallery once storage permission is granted.
                requestStoragePermission(1, true)
                doAnalytics.logEvent("街道分享窗_保存", null).logEventFacebook("street_share_save", null)
            }

            R.id.btnShare -> {
                // A tap while the target list is open only closes the list; otherwise type 0
                // starts the share flow.
                if (rlShareLayout!!.visibility == View.GONE) {
                    requestStoragePermission(0, true)
                } else {
                    rlShareLayout!!.visibility = View.GONE
                }
            }

            R.id.btnRetry -> {
                // Retry reuses the existing generator: renderVideo with a null list creates no new
                // generator and leaves renderToken unchanged.
                tvHint?.text = ContextHelper.getContext(this).getText(R.string.tip_preparing_video)
                btnRetry?.visibility = View.GONE
                showLoadingAnimation()
                renderVideo(null, 1.0f)
                doAnalytics.logEvent("街道分享窗_重试", null).logEventFacebook("street_share_retry", null)
            }

            R.id.blurView -> {
            }

            R.id.ivCloseDialog -> {
                dismiss()
            }
        }
    }

    /**
     * Playback start requested by the wall.
     */
    override fun onStart() {
        playVideo()
    }

    /**
     * Removes the root view if it is attached, then adds it again, so repeated calls leave a
     * single copy in the window. An error in either step is printed and the other step still runs.
     */
    @Synchronized
    fun reshow() {
        try {
            if (rootView!!.parent != null) {
                imageVideoWall?.stop()
                windowManager!!.removeView(rootView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            windowManager!!.addView(rootView, windowParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Lays out all works of the townlet side by side, passes them to the wall, and then either
     * starts a video render or enables save and share. For example, works 100, 150 and 120 wide
     * give workWidth offsets 0, 100 and 250, mapStartX 250, totalWidth 370 and workIndex 2.
     */
    private fun bindTownlet(townlet: Townlet) {
        this.townlet = townlet
        workOffsetX = 0
        mapOffsetX = 0
        mapStartX = 0
        workIndex = -1
        totalWidth = 0
        maxWorkWidth = 0
        maxWorkHeight = 0

        // The preview is 60% of the screen high and keeps the tallest work's aspect. With
        // maxHeight 1200, maxWorkWidth 200 and maxWorkHeight 400, the wall is 600 wide and ratio
        // is 3.
        maxHeight = (BitmapUtil.getHeightPixels() * 0.6f).toInt()
        maxWidth = (BitmapUtil.getWidthPixels() * 0.6f).toInt()

        this.townlet!!.elementData!!.forEach {
            totalWidth += it.width
            maxWorkWidth = if (it.width > maxWorkWidth) it.width else maxWorkWidth
            maxWorkHeight = if (it.height > maxWorkHeight) it.height else maxWorkHeight
        }
        val layoutParams = imageVideoWall!!.layoutParams
        layoutParams.width = maxWorkWidth * maxHeight / maxWorkHeight
        layoutParams.height = maxHeight
        imageVideoWall!!.layoutParams = layoutParams

        val ratio = maxHeight.toFloat() / maxWorkHeight.toFloat()

        val elementData = ArrayList<DrawWork>()
        val bgData = ArrayList<DrawWork>()

        // Background layers are sorted, and each gets a repeat width computed from the widest work
        // and the total width.
        this.townlet?.bgData?.also { data ->
            BitmapUtil.getSortDatas(data.toMutableList()).forEach { work ->
                work.repeatWidth = (work.getAllWidth(maxWorkWidth.toFloat(), totalWidth.toFloat())).toInt()
                bgData.add(work)
            }
        }

        // Each work is placed right after the previous one; mapOffsetX ends at the start of the last work
        this.townlet?.elementData?.also { data ->
            data.forEach {
                val workWidth = it.width
                it.data.forEach { drawWork ->
                    drawWork.workWidth = workOffsetX
                    elementData.add(drawWork)
                }
                mapOffsetX = workOffsetX
                workOffsetX += workWidth
                workIndex++
            }
        }

        // mapStartX keeps the start of the last work, while mapOffsetX moves on by the person's
        // span from mapx to mapendx.
        mapStartX = mapOffsetX
        this.townlet?.person?.also { person ->
            mapOffsetX += person.mapendx - person.mapx
        }

        // Background layers are appended after all the work entries.
        BitmapUtil.getSortDatas(elementData)
        elementData.addAll(bgData)

        imageVideoWall!!.setData(elementData, this.townlet!!, ratio, mapOffsetX, mapStartX, workIndex, totalWidth, maxWorkHeight)
        ivPlay?.visibility = View.VISIBLE

        rlShareLayout?.visibility = View.GONE
        resetShareViews()

        // A render is needed when the stored video was made for a different rightUnit or has never
        // been played. Otherwise the buttons are enabled at once.
        if (this.townlet!!.rightUnit != this.townlet!!.videoRightUnit || !this.townlet!!.hasPlayVideo) {
            rlLoadingLayout?.visibility = View.VISIBLE
            btnSave?.alpha = 0.5f
            btnShare?.alpha = 0.5f
            btnSave?.isEnabled = false
            btnShare?.isEnabled = false

            showLoadingAnimation()

            // Only one render starts per rightUnit, so binding the same townlet again during a
            // render does not start a second one. onVideoGenerated clears lastRightUnit
            // afterwards.
            if (lastRightUnit != this.townlet!!.rightUnit) {
                renderVideo(elementData, ratio)
            }
            lastRightUnit = this.townlet!!.rightUnit
        } else {
            rlLoadingLayout?.visibility = View.GONE
            btnSave?.alpha = 1f
            btnShare?.alpha = 1f
            btnSave?.isEnabled = true
            btnShare?.isEnabled = true

            showLoadErrorImage()
        }
    }

    /**
     * Builds a looping frame animation at 150 ms per frame, in the order loadingFrameOrder
     * returns; a null order leaves it empty. For example, order 1, 2, 3, 2 shows loading/1.png,
     * 2.png, 3.png, then 2.png.
     */
    private fun loadLoadingFrames(image: Image) {
        loadingDrawable = AnimationDrawable()

        if (loadingFrames.size >= 3) {
            loadingFrameOrder()?.also { frames ->
                frames.forEach { frame ->
                    val drawable = BitmapDrawable(ContextHelper.getContext(this).resources, BitmapManagerProvider.getFromContext(activity).loadAssetSync(loadingFrames[frame - 1]))
                    // Clearing the paint flags turns off bitmap filtering and anti-aliasing, so
                    // the frames are drawn without smoothing.
                    drawable.paint.flags = 0
                    loadingDrawable?.addFrame(drawable, 150)
                }
            }
        }

        loadingDrawable?.isOneShot = false
    }

    /**
     * With a list, it creates a generator under the next renderToken and starts recording. With
     * null, as on retry, it only asks the existing generator to generate. A null ratio is valid
     * only in that retry case.
     */
    private fun renderVideo(list: List<DrawWork>?, ratio: Float?) {
        renderFailed = false

        if (list != null) {
            isRendering = true
            renderToken++
            val startTs = System.currentTimeMillis()
            videoGenerator = VideoGenerator(activity, renderToken) { token, url ->
                onVideoGenerated(startTs, token, url)
            }
            videoGenerator!!.startRecording(list, townlet!!, ratio!!, mapOffsetX, mapStartX, workIndex, totalWidth, maxWorkWidth, maxWorkHeight)
        }

        videoGenerator?.generateIfReady()
    }

    /**
     * For a stored share URL that needs no upload, fills the progress display from 1 to 100 over
     * 500 ms, then restores the button and opens the share targets.
     */
    private fun playProgressAnimation() {
        val valueAnimator = ValueAnimator.ofFloat(1f, 100f)
        valueAnimator.duration = 500
        valueAnimator.addUpdateListener {
            updateProgress((it.animatedValue as Float).toInt())
        }
        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                resetShareViews()
                showShareOptions(townlet!!.shareUrl!!)
            }

            override fun onAnimationCancel(animation: Animator) {

            }
        })
        valueAnimator.start()
    }

    /**
     * Checks storage permission, then passes the townlet's temp video path to handleVideoAction,
     * where type 0 shares and type 1 saves. A refusal ends the flow silently.
     */
    private fun requestStoragePermission(type: Int, isAdView: Boolean) {
        PermissionManager.getInstance().checkPermission(ContextHelper.getContext(this), 1, object : PermissionManager.PermissionCallback {
            override fun onResult(granted: Boolean) {
                if (!granted) return
                handleVideoAction(type, townlet!!.tempVideoFile.absolutePath)
            }
        }, { }, isAdView)
    }

    /**
     * Stores the townlet in the cache on an IO thread, but only when it has a uuid.
     * notifyTownletChanged runs on that IO thread once the insert completes, and errors are
     * dropped.
     */
    private fun saveTownletCache() {
        townlet ?: return
        townlet!!.uuid ?: return

        Observable
            .create<Unit> {
                TownletCacheHolder.instance?.insertOrUpdate(townlet!!)
                it.onComplete()
            }
            .subscribeOn(Schedulers.io())
            .subscribe({

            }, {

            }, {
                townlet!!.notifyTownletChanged()
            })
    }

    /**
     * Copies the video into the townlet video directory on an IO thread, named PixelFun plus the
     * uuid plus .mp4. It then adds the file to the gallery and shows a toast on the main thread.
     */
    private fun copyVideo(videoPath: String) {
        Observable
            .create<Array<String>> {
                val parent = StorageUtils.getVideoTownletDirectory()
                val name = "PixelFun${townlet!!.uuid}.mp4"
                val videoFileName = File(parent, name)

                // A missing source file is skipped without error, and the destination path is
                // still emitted.
                if (File(videoPath).exists()) {
                    val source = File(videoPath).source()
                    val sink = videoFileName.sink().buffer()
                    sink.writeAll(source)

                    sink.flush()
                    sink.close()

                    source.close()
                }

                it.onNext(arrayOf(videoFileName.path))
                it.onComplete()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                it.forEach { fileName ->
                    ShareUtil.saveFileToGallery(fileName)
                }
                ContextHelper.getContext(this).toastOne(R.string.saved_gallery)
            }, {
                it.printStackTrace()
            })
    }

    /**
     * Runs after permission is granted. A null path shows the preparing hint, and a townlet whose
     * video was never played is rebound so a render restarts. An empty path is ignored when
     * sharing and gets a retry hint when saving.
     */
    private fun handleVideoAction(type: Int, videoPath: String?) {
        if (videoPath == null) {
            toastOne(R.string.tip_preparing_video)
            return
        }

        if (!townlet!!.hasPlayVideo) {
            toastOne(R.string.tip_retry_video)
            bindTownlet(townlet!!)
            return
        }

        val isPathEmpty = videoPath.isEmpty()
        when (type) {
            0 -> {
                if (!isPathEmpty) {
                    // Announces the file to the gallery before starting the upload.
                    ShareUtil.sendGalleyBroadcast(ContextHelper.getContext(this), videoPath)
                    shareVideoFile(videoPath)
                }
            }
            1 -> {
                if (!isPathEmpty) {
                    saveVideoToGallery(videoPath)
                } else {
                    ContextHelper.getContext(this).toastOne(R.string.tip_retry_video)
                }
            }
        }
    }

    /**
     * Checks the permission a second time before copying.
     */
    private fun saveVideoToGallery(videoPath: String) {
        PermissionManager.getInstance().checkPermission(ContextHelper.getContext(this), 1, object : PermissionManager.PermissionCallback {
            override fun onResult(granted: Boolean) {
                if (!granted) return
                copyVideo(videoPath)
            }
        }, { })
    }

    /**
     * Uploads only when the file exists; otherwise nothing happens.
     */
    private fun shareVideoFile(videoPath: String) {
        if (File(videoPath).exists()) {
            uploadVideo(videoPath)
        }
    }

    /**
     * With no adapter or at most one target, shares directly through the generic icon_social_more
     * route; otherwise it toggles the target list.
     */
    private fun showShareOptions(url: String) {
        val itemCount = if (rvShare?.adapter != null) {
            rvShare!!.adapter!!.itemCount
        } else {
            1
        }
        if (itemCount <= 1) {
            shareToApp(url, R.drawable.icon_social_more)
        } else {
            rlShareLayout?.apply {
                if (visibility == View.GONE) {
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * Puts the share controls into their in-progress look for the current shareState, starting at
     * 1%.
     */
    private fun resetUploadProgress() {
        when (shareState) {
            1 -> {
                btnShareLoad?.visibility = View.VISIBLE
                btnShareLoadText?.visibility = View.VISIBLE
                btnShareLoadIcon?.visibility = View.VISIBLE

                btnShareLoadText?.text = "${1}%"

                val layoutParams = btnShareLoad!!.layoutParams
                // Keeps the first width found here, set by the layout callback in initView, as the
                // 100% width.
                if (shareButtonWidth == 0) {
                    shareButtonWidth = layoutParams.width
                }
                layoutParams.width = ContextHelper.dpToPx(50)
                btnShareLoad!!.layoutParams = layoutParams

                btnShare!!.text = ""
                btnShare!!.isEnabled = false
            }
            0 -> {
                btnShare?.visibility = View.GONE
                btnShareWave!!.visibility = View.VISIBLE
                btnShareWave!!.startWave()
                btnShareWave!!.setProgress(0f)
                btnShareLoadText!!.visibility = View.VISIBLE
                btnShareLoadText!!.text = "${1}%"
            }
            else -> {
                btnShare!!.isEnabled = false
                btnShare!!.text = "${1}%"
                val layoutParams = btnShare!!.layoutParams
                if (shareButtonWidth == 0) {
                    shareButtonWidth = layoutParams.width
                }
                layoutParams.width = ContextHelper.dpToPx(50)
                btnShare!!.layoutParams = layoutParams

                // This style also runs the spinner in ivLoading.
                ivLoading!!.visibility = View.VISIBLE
                loadingAnimation.start()
            }
        }
    }

    /**
     * Replaces ivImage's content with a freshly built loading animation. When there is no current
     * user image it returns before changing anything.
     */
    private fun showLoadingAnimation() {
        val image = UserInfo.currUserInfo?.image ?: return

        // Stops the previous animation before a new one replaces loadingDrawable.
        showLoadErrorImage()

        loadLoadingFrames(image)

        loadingDrawable?.also {
            ivImage?.setImageDrawable(it)
            it.start()
        }
    }

    /**
     * Ignored while a new render is in progress. Otherwise it hides the play button, posts two
     * music commands and resumes the wall.
     */
    private fun playVideo() {
        if (isRendering) return
        ivPlay?.visibility = View.GONE
        AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(1, 0))
        AppEventBus.instance.post("MUSIC_PLAY_PAUSE", MusicCommand(3, 1, true))
        imageVideoWall?.also {
            it.resume()
        }
    }

    /**
     * Stops the loading frames if they are running and shows loading/load_error.png with its paint
     * flags cleared.
     */
    private fun showLoadErrorImage() {
        loadingDrawable?.also {
            if (it.isRunning) it.stop()
        }

        BitmapManagerProvider.getFromContext(activity).loadAssetSync("loading/load_error.png")?.also {
            ivImage?.setImageBitmap(it)
            val drawable = ivImage?.drawable
            if (drawable is BitmapDrawable) {
                drawable.paint?.flags = 0
            }
        }
    }

    /**
     * Maps a target icon to a package name and an analytics channel, then opens ShareActivity with
     * the share text. An unknown icon, including icon_social_more, gives no package, no analytics
     * event and a generic share.
     */
    private fun shareToApp(shareUrl: String, iconResId: Int?) {
        val packageName: String?
        val channel: String?
        when (iconResId) {
            R.drawable.icon_social_whatsapp -> {
                packageName = "com.whatsapp"
                channel = "1"
            }
            R.drawable.icon_social_ins -> {
                packageName = "com.instagram.android"
                channel = "3"
            }
            R.drawable.icon_social_fb -> {
                packageName = "com.facebook.katana"
                channel = "4"
            }
            R.drawable.icon_social_messenger -> {
                packageName = "com.facebook.orca"
                channel = "2"
            }
            R.drawable.icon_social_twitter -> {
                packageName = "com.twitter.android"
                channel = "6"
            }
            R.drawable.icon_social_snap -> {
                packageName = "com.snapchat.android"
                channel = "5"
            }
            else -> {
                packageName = null
                channel = null
            }
        }

        channel?.also {
            doAnalytics.logEvent("街道分享窗_分享", getAnalyticsBundle("渠道" to it))
                .logEventFacebook("street_share_share", getAnalyticsBundle("channel" to it))
        }

        // If the target's package is not installed, the method ends after logging, without showing
        // any message.
        var isInstalled = true
        packageName?.also {
            try {
                ContextHelper.getContext(this).packageManager.getPackageInfo(it, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                isInstalled = false
            }
        }

        // The icon_social_fb target gets the bare URL; every other target gets the URL inside the
        // share_street_msg text.
        val shareMsg = if (iconResId == R.drawable.icon_social_fb) {
            shareUrl
        } else {
            ContextHelper.getContext(this).getString(R.string.share_street_msg, shareUrl)
        }

        if (!isInstalled) {
            return
        }

        // The text and package go to ShareActivity through DataCache rather than intent extras,
        // and the package is empty for the generic share.
        DataCache.instance.put(ShareActivity.getUrlDataKey(), shareMsg)
        DataCache.instance.put(ShareActivity.getPackageNameKey(), packageName ?: "")
        val intent = Intent(ContextHelper.getContext(this), ShareActivity::class.java)
        // Uses request code 10, and the target list closes once ShareActivity starts.
        activity.startActivityForResult(intent, 10)
        rlShareLayout!!.visibility = View.GONE
    }

    /**
     * Uploads the video and stores the returned share URL, or reuses the stored one. The progress
     * style is chosen at random first, and process carries the outcome from onNext into
     * onComplete.
     */
    private fun uploadVideo(videoPath: String) {
        val app = ContextHelper.getApplication(this) as GodApp
        val file = File(videoPath)

        shareState = GameProps.randomLoadingIndex()
        resetUploadProgress()

        val startTs = System.currentTimeMillis()
        // 0: cached share url, 100: upload finished, -1: failed
        var process = 0

        val api = RetrofitProvider.createShareApi()
        // The server timestamp both decides whether the stored URL is still fresh and signs the
        // request.
        loadDisposable = api.getTimestamp()
            .flatMap {
                val expireDate = it.toLong()
                val hasUrl = !townlet?.shareUrl.isNullOrEmpty()
                // Uploads when there is no URL yet or the server time is past the townlet's
                // expireDate. Otherwise it emits a ShareInfo built from the stored URL and date,
                // with its cache flag set.
                if (!hasUrl || expireDate > townlet!!.expireDate) {
                    val info = ShareInfo()
                    Observable.create<ShareInfo> { emitter ->
                        val videoShareApi = RetrofitProvider.createShareApi()
                        val key = app.getShareAppKey()
                        // The signature is the SHA-256 of the timestamp, the package name and the
                        // share secret key. It is sent along with the app key and the timestamp.
                        val videoSign = EncryptUtil.sha256Encrypt("${it}com.evrarel.pixelworld${app.getShareSecretKey()}")
                        val video = "video/mp4".toMediaType()
                        val rfVideo = RequestBody.create(video, file)
                        val progressRequestBody = ProgressRequestBody(rfVideo, info, emitter)
                        val part = MultipartBody.Part.createFormData("file", file.name, progressRequestBody)
                        // blockingFirst waits for the reply on the IO thread chosen by
                        // subscribeOn.
                        val retInfo = videoShareApi.uploadShare(key, videoSign, it, "android", part, townlet!!.assets).blockingFirst()
                        // A reply without a share URL is a failed upload.
                        if (retInfo.shareUrl.isNullOrEmpty()) {
                            emitter.onError(IOException("The upload's reply has no share URL"))
                        } else {
                            emitter.onNext(retInfo)
                            emitter.onComplete()
                        }
                    }
                } else {
                    Observable.create<ShareInfo> { emitter ->
                        emitter.onNext(ShareInfo(townlet!!.shareUrl!!, townlet!!.expireDate, true))
                        emitter.onComplete()
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Items without a share URL carry byte progress, clamped to 1..99 so the display
                // never shows 0 or 100 too early. For example, 512000 of 1024000 bytes gives 50.
                if (!it.isCache) {
                    process = 100
                    it.progress?.also { progress ->
                        process = (progress.bytesWritten * 100 / progress.contentLength).toInt()

                        process = if (process < 1) {
                            1
                        } else if (process > 99) {
                            99
                        } else {
                            process
                        }
                    }
                    // An item with a URL stores the URL and its expiry, saves the townlet and
                    // moves the display to 100.
                    if (it.shareUrl != null) {
                        process = 100
                        townlet!!.shareUrl = it.shareUrl
                        townlet!!.expireDate = it.expiredDate
                        saveTownletCache()
                        doAnalytics.logEvent("街道分享窗_上传成功", getAnalyticsBundle("时间" to "${System.currentTimeMillis() - startTs}"))
                            .logEventFacebook("street_upload_success", getAnalyticsBundle("time" to "${System.currentTimeMillis() - startTs}"))
                    }
                    updateProgress(process)
                } else {
                    // For a stored result, 0 makes onComplete play the quick fill animation.
                    process = 0
                }
            }, {
                // Marks the failure, logs it, shows a network error toast and restores the button.
                process = -1
                it.printStackTrace()
                doAnalytics.logEvent("街道分享窗_上传失败", null).logEventFacebook("street_upload_fail", null)
                toastOne(R.string.network_error)
                resetShareViews()
            }, {
                // Only 0 (stored URL) and 100 (finished upload) lead on to the share targets.
                if (process == 0) {
                    playProgressAnimation()
                } else if (process == 100) {
                    resetShareViews()
                    showShareOptions(townlet!!.shareUrl!!)
                }
            })
    }

    /**
     * Result callback of VideoGenerator, carrying the token the generator was created with.
     */
    private fun onVideoGenerated(startTs: Long, token: Int, url: String?) {
        // Results of an older render are ignored
        if (token != renderToken) return

        isRendering = false
        // Clearing lastRightUnit lets the next bind start a render again if one is still needed.
        lastRightUnit = -1
        // A dialog closed while its video was made shows and plays nothing; the next bind starts
        // from the townlet's state.
        if (!isShowing()) return

        // An empty URL shows the retry hint and button. A URL unlocks save and share and starts
        // playback through a code-triggered click, whose call tag skips the click sound.
        if (url.isNullOrEmpty()) {
            tvHint?.text = ContextHelper.getContext(this).getText(R.string.tip_retry_video)
            btnRetry?.visibility = View.VISIBLE
            renderFailed = true
            doAnalytics.logEvent("街道分享窗_生成失败", null).logEventFacebook("street_share_fail", null)
        } else {
            doAnalytics.logEvent("街道分享窗_生成成功", getAnalyticsBundle("时间" to "${System.currentTimeMillis() - startTs}"))
                .logEventFacebook("street_share_success", getAnalyticsBundle("time" to "${System.currentTimeMillis() - startTs}"))
            rlLoadingLayout?.visibility = View.GONE
            btnSave?.alpha = 1f
            btnShare?.alpha = 1f
            btnSave?.isEnabled = true
            btnShare?.isEnabled = true
            ivPlay?.also {
                it.tag = "call"
                it.callOnClick()
            }
        }

        // In both cases the loading frames stop and the error image goes back.
        showLoadErrorImage()
    }

    /**
     * The cast requires loading_pump to be an AnimationDrawable.
     */
    private fun createLoadingAnimation(dialog: ShareVideoDialog): AnimationDrawable {
        return ContextCompat.getDrawable(ContextHelper.getContext(dialog), R.drawable.loading_pump) as AnimationDrawable
    }
}
