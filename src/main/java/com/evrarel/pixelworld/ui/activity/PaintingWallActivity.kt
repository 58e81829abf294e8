/*
 * onCreate takes the work and townlet uuid out of DataCache, binds the buttons and decodes the
 * picture off the main thread into picture, which replay needs. Sharing runs as one chain.
 * uploadPicture fetches the server time, then either uploads the captured frame or reuses a stored
 * URL, driving one of three progress styles chosen by shareState. Next, showShareOptions and
 * shareToApp hand the text to ShareActivity. When ShareActivity returns, onActivityResult marks
 * the share on the server and rewardShare grants the props. All background work is held in
 * disposables, which onDestroy clears along with the replay animator.
 */
package com.evrarel.pixelworld.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.SocialAppAdapter
import app.binding.PaintWallBinding
import app.bitmap.BitmapCache
import app.draw.PermissionManager
import app.help.RewardDialogFragment
import cache.DataCache
import com.evrarel.pixelworld.GodApp
import com.evrarel.pixelworld.MapActivity
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.ShareActivity
import com.evrarel.pixelworld.base.BaseNoTitleActivity
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.ShareInfo
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.BitmapUtil
import com.evrarel.pixelworld.utils.EncryptUtil
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.RI
import com.evrarel.pixelworld.utils.ShareUtil
import com.evrarel.pixelworld.utils.StorageUtils
import com.evrarel.pixelworld.utils.toastOne
import helper.ContextHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import network.ProgressRequestBody
import network.RetrofitProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/**
 * The painting wall: a finished work, opened from DrawWorkDialog with the work and its townlet
 * uuid in DataCache. It shows the picture, replays its colouring from the saved trail, saves it to
 * the gallery and shares it; the first share of a work earns its share rewards.
 */
class PaintingWallActivity : BaseNoTitleActivity(), View.OnClickListener {

    companion object {
        /**
         * The whole replay takes this long, whatever the number of painted cells.
         */
        private const val REPLAY_DURATION = 3000L
    }

    private lateinit var binding: PaintWallBinding
    /**
     * The view inflated from the vsContent stub, set only when a work was found.
     */
    private lateinit var workView: ImageView

    private var drawWork: DrawWork? = null
    /**
     * This is removed from DataCache together with the work and may be null.
     */
    private var townletUuid: String? = null
    /**
     * This stays null until the decode finishes, and replay does nothing before then.
     */
    private var picture: Bitmap? = null

    private var replayAnimator: ValueAnimator? = null
    /**
     * Cleared in onDestroy, so no result reaches a destroyed screen.
     */
    private val disposables = CompositeDisposable()

    /**
     * The upload progress style, as in the street's share dialog: 0 drives the wave view, 1 grows
     * btnShareLoad, any other value grows btnShare itself and runs the pump animation.
     */
    private var shareState = 0
    /**
     * This is 0 until the first upload captures the button's full width, which resetShareViews
     * later restores.
     */
    private var shareButtonWidth = 0
    private val loadingAnimation by lazy {
        // Created once and shared by ivLoading and the pump style's start and stop calls.
        ContextCompat.getDrawable(this, R.drawable.loading_pump) as AnimationDrawable
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PaintWallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // When this reports true, setup stops here.
        if (redirectToLaunchIfRestored(savedInstanceState)) return

        // The reader removes what it takes.
        val cache = DataCache.instance.getCache()
        // A missing work, or a value of another type, closes the screen.
        val work = cache.remove(RI.KEY_DRAW_CARD) as? DrawWork
        townletUuid = cache.remove(RI.KEY_DRAW_TOWNLET_UUID) as? String
        if (work == null) {
            finish()
            return
        }
        drawWork = work

        workView = binding.vsContent.inflate() as ImageView

        binding.btnBack.setOnClickListener(this)
        binding.btnHome.setOnClickListener(this)
        binding.btnReplay.setOnClickListener(this)
        binding.btnSave.setOnClickListener(this)
        binding.btnShare.setOnClickListener(this)

        // After measuring, both share buttons and the wave background are sized to the container
        // so every progress style starts at full width.
        ContextHelper.runOnLayout(binding.flShare) {
            val layoutParams = binding.btnShare.layoutParams
            layoutParams.width = binding.flShare.measuredWidth
            binding.btnShare.layoutParams = layoutParams

            val layoutParamsShareLoad = binding.btnShareLoad.layoutParams
            layoutParamsShareLoad.width = binding.flShare.measuredWidth
            binding.btnShareLoad.layoutParams = layoutParamsShareLoad

            binding.btnShareWave.setBgWidthPx(binding.flShare.measuredWidth)
            binding.btnShareWave.setBgHeightPx(binding.flShare.measuredHeight)
        }
        binding.ivLoading.setImageDrawable(loadingAnimation)

        binding.rvShare.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The row becomes visible only through showShareOptions, which runs after shareUrl is set,
        // so the work and its URL are present when an app is picked.
        binding.rvShare.adapter = SocialAppAdapter { _, icon ->
            shareToApp(drawWork!!.shareUrl!!, icon)
        }
        binding.rvShare.visibility = View.GONE

        // The hint shows from the start when the work has never been shared.
        showRewardHint()
        loadPicture(work)
    }

    override fun onDestroy() {
        // This stops pending decodes, saves and uploads before the views go away.
        disposables.clear()
        replayAnimator?.cancel()
        if (::binding.isInitialized) {
            binding.btnShareWave.stopWave()
        }
        super.onDestroy()
    }

    override fun onClick(view: View?) {
        // The click sound plays for every click, before the switch.
        SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
        when (view?.id) {
            R.id.btnBack -> finish()
            R.id.btnHome -> {
                // Back to the map already in the task; the screens above it close.
                val intent = Intent(this, MapActivity::class.java)
                // SINGLE_TOP together with CLEAR_TOP hands the intent to the existing map instance
                // rather than recreating it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent)
                finish()
            }
            R.id.btnReplay -> replay()
            R.id.btnSave -> savePicture()
            R.id.btnShare -> {
                // While the app row is showing, Share just hides it; otherwise it uploads.
                if (binding.rvShare.visibility == View.GONE) {
                    uploadPicture()
                } else {
                    binding.rvShare.visibility = View.GONE
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // ShareActivity answers 999 once the share app has returned.
        if (requestCode == 10 && resultCode == ShareActivity.getResultCode()) {
            // Request code 10 is the one shareToApp uses. Without a work or a townlet uuid, the
            // share is neither marked nor rewarded.
            val work = drawWork ?: return
            val mapUuid = townletUuid ?: return
            // The returned disposable is held, so the callback cannot run after onDestroy.
            disposables.add(work.markNetShared(mapUuid) { code ->
                // 1: this share is the work's first, which earns the share rewards.
                if (code == 1) {
                    rewardShare(work)
                }
                // The hint is refreshed whatever the code is.
                showRewardHint()
            })
        }
    }

    private fun showRewardHint() {
        // Only hasShared == false shows the hint, and a null work hides it.
        val visibility = if (drawWork?.hasShared == false) View.VISIBLE else View.GONE
        binding.ivReward.visibility = visibility
        binding.ivAllow.visibility = visibility
    }

    private fun rewardShare(work: DrawWork) {
        // Only zero counts are drawn, as Townlet.getShareReward does for a street.
        if (work.shareRewardBrush == 0) work.shareRewardBrush = GameProps.randomShareBrush()
        if (work.shareRewardBucket == 0) work.shareRewardBucket = GameProps.randomShareBucket()
        if (work.shareRewardMagicBrush == 0) work.shareRewardMagicBrush = GameProps.randomShareMagicBrush()
        if (work.shareRewardWand == 0) work.shareRewardWand = GameProps.randomShareWand()
        // The counts are saved before the grant, so a later reward of this work reuses them
        // instead of drawing new ones.
        work.saveDB()

        GameProps.onRewardProps(GameProps.REWARD_PROP_FROM_SHARE, GameProps.PROP_BRUSH_TYPE, work.shareRewardBrush)
        GameProps.onRewardProps(GameProps.REWARD_PROP_FROM_SHARE, GameProps.PROP_BUCKET_TYPE, work.shareRewardBucket)
        GameProps.onRewardProps(GameProps.REWARD_PROP_FROM_SHARE, GameProps.PROP_MAGIC_BRUSH_TYPE, work.shareRewardMagicBrush)
        GameProps.onRewardProps(GameProps.REWARD_PROP_FROM_SHARE, GameProps.PROP_WAND_TYPE, work.shareRewardWand)

        // RewardDialogFragment takes the work from here.
        DataCache.instance.put(RI.KEY_DRAW_CARD, work)
        RewardDialogFragment().showInManager(supportFragmentManager, "reward")
    }

    private fun loadPicture(work: DrawWork) {
        // Decoding runs on the io thread. A null bitmap completes without an item, so picture
        // stays null and nothing is shown.
        disposables.add(Observable.create<Bitmap> { emitter ->
            BitmapCache.getInstance().getWorkBitmap(work, false, 0f)?.let(emitter::onNext)
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                picture = it
                showBitmap(it)
            })
    }

    /**
     * One pixel is one cell; filtering is off so the cells keep hard edges when scaled.
     */
    private fun showBitmap(bitmap: Bitmap) {
        // Clearing every paint flag also turns off anti-aliasing.
        workView.setImageBitmap(bitmap)
        (workView.drawable as? BitmapDrawable)?.paint?.flags = 0
    }

    /**
     * Paints the trail's cells in the order they were painted over the grey picture.
     */
    private fun replay() {
        val work = drawWork ?: return
        val bitmap = picture ?: return
        val trail = work.drawPath
        // With no trail, the picture is left as it is.
        if (trail == null || trail.isEmpty()) return
        val paths = DrawWork.getColorPathsFromTrailStr(trail)

        // A running replay is stopped first, so two replays never draw at once.
        replayAnimator?.cancel()
        // The grey copy becomes the shown bitmap and is painted in place, pixel by pixel.
        val board = BitmapUtil.getGrayBitmap(bitmap, false)
        showBitmap(board)
        var painted = 0
        // The animation runs linearly from 0 to the cell count: 600 cells over 3000 ms is one cell
        // every 5 ms, about three per 16 ms frame.
        replayAnimator = ValueAnimator.ofInt(0, paths.size).apply {
            duration = REPLAY_DURATION
            interpolator = LinearInterpolator()
            addUpdateListener {
                val to = it.animatedValue as Int
                // painted is shared across updates, so each frame paints every cell skipped since
                // the last frame, and none twice.
                while (painted < to) {
                    val path = paths[painted++]
                    board.setPixel(path.x.toInt(), path.y.toInt(), path.color)
                }
                // This is needed because the bitmap changed in place rather than being set again.
                workView.invalidate()
            }
            start()
        }
    }

    /**
     * The picture as the frame shows it, with the app icon in its corner.
     */
    private fun capturePicture(): Bitmap {
        val view = binding.cvContent
        // Called only from button clicks, after layout; createBitmap rejects a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    private fun savePicture() {
        PermissionManager.getInstance().checkPermission(this, 1, object : PermissionManager.PermissionCallback {
            override fun onResult(granted: Boolean) {
                // Nothing happens when the permission is refused.
                if (!granted) return
                copyPicture()
            }
        })
    }

    private fun copyPicture() {
        val work = drawWork ?: return
        // The view is drawn here on the main thread, before the file work moves to the io thread.
        val bitmap = capturePicture()
        disposables.add(Observable
            .create<String> {
                // Named by the work uuid, so saving again replaces the same file.
                val path = "${StorageUtils.getGalleryPath()}${File.separator}PixelFun${work.uuid}.jpg"
                StorageUtils.saveBitmap(bitmap, path)
                it.onNext(path)
                it.onComplete()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // This runs on the main thread once the file is written.
                ShareUtil.saveFileToGallery(it)
                toastOne(R.string.saved_gallery)
            })
    }

    private fun uploadPicture() {
        val work = drawWork ?: return
        val app = ContextHelper.getApplication(this) as GodApp
        // When the share file cannot be written, nothing changes on screen.
        val path = StorageUtils.getShareBitmapFilePath(capturePicture()) ?: return
        val file = File(path)

        // A style is chosen afresh for each upload.
        shareState = GameProps.randomLoadingIndex()
        resetUploadProgress()

        // 0: cached share url, 100: upload finished, -1: failed
        var process = 0

        // The server time, read as a number, decides between a fresh upload and the stored URL: a
        // stored expireDate of 1000 and a server time of 1001 force a new upload. Either way,
        // results arrive on the main thread.
        disposables.add(RetrofitProvider.createShareApi().getTimestamp()
            .flatMap {
                // A new upload is needed when there is no stored URL or the server time has passed
                // the stored expireDate.
                if (work.shareUrl.isNullOrEmpty() || it.toLong() > work.expireDate) {
                    // info and this emitter go to ProgressRequestBody with the image, and the
                    // final onNext is the server's reply.
                    val info = ShareInfo()
                    Observable.create<ShareInfo> { emitter ->
                        val key = app.getShareAppKey()
                        // SHA-256 over the server time, the package name and the secret key; the
                        // same time value is sent with it.
                        val sign = EncryptUtil.sha256Encrypt("${it}com.evrarel.pixelworld${app.getShareSecretKey()}")
                        val image = RequestBody.create("image/jpeg".toMediaType(), file)
                        val part = MultipartBody.Part.createFormData("file", file.name, ProgressRequestBody(image, info, emitter))
                        // blockingFirst waits here on the io thread chosen by subscribeOn.
                        val retInfo = RetrofitProvider.createShareApi().uploadShare(key, sign, it, "android", part, work.assets).blockingFirst()
                        emitter.onNext(retInfo)
                        emitter.onComplete()
                    }
                } else {
                    Observable.just(ShareInfo(work.shareUrl, work.expireDate, true))
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // For upload items, 30000 of 120000 bytes gives 25, 0 bytes gives 1, and a full
                // body gives 99.
                if (!it.isCache) {
                    // Progress is clamped to 1..99 so only the item carrying the URL reaches 100.
                    it.progress?.also { progress ->
                        process = (progress.bytesWritten * 100 / progress.contentLength).toInt().coerceIn(1, 99)
                    }
                    if (it.shareUrl != null) {
                        process = 100
                        work.shareUrl = it.shareUrl
                        work.expireDate = it.expiredDate
                        // The URL and its expiry are saved, so a later share before the expiry
                        // skips the upload.
                        work.saveDB()
                    }
                    updateProgress(process)
                } else {
                    // A value of 0 at completion selects the simulated progress.
                    process = 0
                }
            }, {
                // On error, onComplete never runs, so the views are reset here instead.
                process = -1
                it.printStackTrace()
                toastOne(R.string.network_error)
                resetShareViews()
            }, {
                // 0 means a cached URL and 100 a finished upload, and both end in
                // showShareOptions.
                if (process == 0) {
                    playProgressAnimation()
                } else if (process == 100) {
                    resetShareViews()
                    showShareOptions(work.shareUrl!!)
                }
            }))
    }

    private fun resetUploadProgress() {
        when (shareState) {
            1 -> {
                binding.btnShareLoad.visibility = View.VISIBLE
                binding.btnShareLoadText.visibility = View.VISIBLE
                binding.btnShareLoadIcon.visibility = View.VISIBLE
                // Every style starts by showing 1%.
                binding.btnShareLoadText.text = "${1}%"

                val layoutParams = binding.btnShareLoad.layoutParams
                // The full width is captured once, before the first shrink to 50dp.
                if (shareButtonWidth == 0) {
                    shareButtonWidth = layoutParams.width
                }
                // The button shrinks to 50dp, and updateProgress grows it back.
                layoutParams.width = ContextHelper.dpToPx(50)
                binding.btnShareLoad.layoutParams = layoutParams

                binding.btnShare.text = ""
                binding.btnShare.isEnabled = false
            }
            0 -> {
                binding.btnShare.visibility = View.GONE
                binding.btnShareWave.visibility = View.VISIBLE
                // The wave is reset to 0 for this upload.
                binding.btnShareWave.startWave()
                binding.btnShareWave.setProgress(0f)
                binding.btnShareLoadText.visibility = View.VISIBLE
                binding.btnShareLoadText.text = "${1}%"
            }
            else -> {
                binding.btnShare.isEnabled = false
                binding.btnShare.text = "${1}%"
                val layoutParams = binding.btnShare.layoutParams
                if (shareButtonWidth == 0) {
                    shareButtonWidth = layoutParams.width
                }
                layoutParams.width = ContextHelper.dpToPx(50)
                binding.btnShare.layoutParams = layoutParams

                binding.ivLoading.visibility = View.VISIBLE
                loadingAnimation.start()
            }
        }
    }

    private fun updateProgress(progress: Int) {
        when (shareState) {
            1 -> {
                binding.btnShareLoadText.text = "$progress%"
                binding.btnShareLoad.layoutParams.apply {
                    // Width grows linearly from 50dp at 1% to shareButtonWidth at 100%.
                    val w = ContextHelper.dpToPx(50) + (shareButtonWidth - ContextHelper.dpToPx(50)) / 99f * (progress - 1)
                    // For example, a shareButtonWidth of 600 and 50dp of 150 px give, at 50%, 150
                    // + 450 / 99 * 49 ≈ 372.7, truncated to 372.
                    width = w.toInt()
                    binding.btnShareLoad.layoutParams = this
                }
            }
            0 -> {
                // The wave takes the same 1..100 value.
                binding.btnShareWave.setProgress(progress.toFloat())
                binding.btnShareLoadText.text = "$progress%"
            }
            else -> {
                binding.btnShare.text = "$progress%"
                binding.btnShare.layoutParams.apply {
                    // This is the same linear growth as the load button, applied to btnShare
                    // itself.
                    val w = ContextHelper.dpToPx(50) + (shareButtonWidth - ContextHelper.dpToPx(50)) / 99f * (progress - 1)
                    width = w.toInt()
                    binding.btnShare.layoutParams = this
                }
            }
        }
    }

    private fun resetShareViews() {
        when (shareState) {
            0 -> {
                binding.btnShare.visibility = View.VISIBLE
                binding.btnShareWave.visibility = View.GONE
                binding.btnShareLoadText.visibility = View.GONE
                binding.btnShareWave.stopWave()
            }
            1 -> {
                // btnShareLoad is only hidden at its last width, and the next upload shrinks it
                // again.
                binding.btnShareLoad.visibility = View.GONE
                binding.btnShareLoadText.visibility = View.GONE
                binding.btnShareLoadIcon.visibility = View.GONE
                binding.btnShare.isEnabled = true
                binding.btnShare.setText(R.string.share)
            }
            else -> {
                binding.ivLoading.visibility = View.GONE
                loadingAnimation.stop()
                binding.btnShare.isEnabled = true
                binding.btnShare.setText(R.string.share)
                val layoutParams = binding.btnShare.layoutParams
                // This restores the full width captured by resetUploadProgress.
                layoutParams.width = shareButtonWidth
                binding.btnShare.layoutParams = layoutParams
            }
        }
    }

    /**
     * A URL still valid from an earlier upload: the progress runs from 1 to 100 over 500 ms, then
     * the share options open.
     */
    private fun playProgressAnimation() {
        val valueAnimator = ValueAnimator.ofFloat(1f, 100f)
        valueAnimator.duration = 500
        valueAnimator.addUpdateListener {
            // This uses the same progress path as a real upload, so each style animates alike.
            updateProgress((it.animatedValue as Float).toInt())
        }
        valueAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                resetShareViews()
                // shareUrl is set here, since this path runs only for a stored, non-empty URL.
                showShareOptions(drawWork!!.shareUrl!!)
            }
        })
        valueAnimator.start()
    }

    private fun showShareOptions(url: String) {
        // With only the generic share in the row, it opens directly; otherwise the row toggles.
        if (binding.rvShare.adapter!!.itemCount <= 1) {
            shareToApp(url, R.drawable.icon_social_more)
        } else {
            binding.rvShare.visibility = if (binding.rvShare.visibility == View.GONE) View.VISIBLE else View.GONE
        }
    }

    private fun shareToApp(shareUrl: String, iconResId: Int?) {
        // Icons without a known package, including the generic one, give null and share through
        // any app.
        val packageName: String? = when (iconResId) {
            R.drawable.icon_social_whatsapp -> "com.whatsapp"
            R.drawable.icon_social_ins -> "com.instagram.android"
            R.drawable.icon_social_fb -> "com.facebook.katana"
            R.drawable.icon_social_messenger -> "com.facebook.orca"
            R.drawable.icon_social_twitter -> "com.twitter.android"
            R.drawable.icon_social_snap -> "com.snapchat.android"
            else -> null
        }

        var isInstalled = true
        packageName?.also {
            try {
                // This throws NameNotFoundException when the package is absent.
                packageManager.getPackageInfo(it, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                isInstalled = false
            }
        }
        // A target app that is not installed makes the tap do nothing.
        if (!isInstalled) {
            return
        }

        // Facebook gets the bare URL; every other target gets it in the message.
        val shareMsg = if (iconResId == R.drawable.icon_social_fb) {
            shareUrl
        } else {
            getString(R.string.share_work_msg, shareUrl)
        }

        // The text and package go to ShareActivity through DataCache; the package is empty for
        // the generic share.
        DataCache.instance.put(ShareActivity.getUrlDataKey(), shareMsg)
        DataCache.instance.put(ShareActivity.getPackageNameKey(), packageName ?: "")
        // Request code 10 brings the result back to onActivityResult.
        startActivityForResult(Intent(this, ShareActivity::class.java), 10)
        // The row closes once a target is chosen.
        binding.rvShare.visibility = View.GONE
    }
}
