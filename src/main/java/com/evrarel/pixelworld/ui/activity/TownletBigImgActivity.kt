package com.evrarel.pixelworld.ui.activity

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.HorizontalScrollView
import app.binding.TownletBigImgBinding
import app.drawing.OnDrawClickListener
import app.drawing.OnRunCallback
import app.guide.FirstRunGuide
import cache.DataCache
import cache.TownletCacheHolder
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.ShareActivity
import com.evrarel.pixelworld.base.BaseNoTitleActivity
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.bean.WorkIndex
import com.evrarel.pixelworld.music.service.BackgroundMusicTask
import com.evrarel.pixelworld.ui.dialog.DrawWorkDialog
import com.evrarel.pixelworld.ui.dialog.ProgressRewardDialog
import com.evrarel.pixelworld.ui.dialog.ShareVideoDialog
import com.evrarel.pixelworld.utils.BitmapUtil
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.RI
import com.evrarel.pixelworld.utils.TownletUtil
import com.google.firebase.firestore.ListenerRegistration
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import listener.ScrollListener

/**
 * A townlet's street: its works side by side in a horizontal scroll, the user's character, the
 * townlet's progress and the work card. The map hands the Townlet over in DataCache under
 * RI.KEY_TOWNLET_CARD.
 */
class TownletBigImgActivity : BaseNoTitleActivity(), OnDrawClickListener, ScrollListener {

    lateinit var binding: TownletBigImgBinding
    private lateinit var townlet: Townlet
    private var drawWorkDialog: DrawWorkDialog? = null
    private var shareVideoDialog: ShareVideoDialog? = null
    private var worksRegistrations: List<ListenerRegistration> = emptyList()
    private var scale = 1f

    // The work the colouring screen reported a change for, shown once the street is back in front.
    private var changedWork: DrawWork? = null

    // The work the first-run guide points at.
    private var guideWork: DrawWork? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val card = DataCache.instance.getCache().remove(RI.KEY_TOWNLET_CARD) as? Townlet
        // The townlet lives only in memory, so a recreated street starts again from the launcher.
        if (redirectToLaunchIfRestored(savedInstanceState) || card == null) {
            finish()
            return
        }
        townlet = card
        binding = TownletBigImgBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.ivUser.setAssetsName(UserInfo.currUserInfo?.image?.assets)
        binding.rlReward.setOnClickListener { rewardWorks().firstOrNull()?.let { rewardWork(it) } }
        binding.townletScrollView.setOnScrollChangedListener(this)
        drawWorkDialog = DrawWorkDialog(this, binding.containerLayout, null, null)

        setupStreet()
        refreshProgress()
        refreshRewards()
        // Each work follows its cloud copy; a work painted elsewhere comes back as
        // "draw-workimg-changed-bg".
        worksRegistrations = townlet.initWorksSnapshotListener()

        val moveX = RI.loadOptionInt(this, RI.KEY_TOWNLET_MOVEX + townlet.uuid, 0)
        binding.townletScrollView.post { binding.townletScrollView.scrollTo(moveX, 0) }
    }

    /**
     * Lays the works out one element after another, as the townlet video does, and sizes the
     * street to the screen height.
     */
    private fun setupStreet() {
        var workOffsetX = 0
        var mapStartX = 0
        var workIndex = -1
        var maxWorkHeight = 0
        val works = ArrayList<DrawWork>()
        townlet.elementData?.forEach { work ->
            work.data.forEach { drawWork ->
                drawWork.workWidth = workOffsetX
                works.add(drawWork)
            }
            mapStartX = workOffsetX
            workOffsetX += work.width
            maxWorkHeight = maxOf(maxWorkHeight, work.height)
            workIndex++
        }
        // The person runs from its mapx to mapendx past the start of the last element.
        var distance = mapStartX
        townlet.person?.let { distance += it.mapendx - it.mapx }
        townlet.bgData?.forEach {
            it.repeatPWidth = workOffsetX
            works.add(it)
        }

        scale = BitmapUtil.getHeightPixels().toFloat() / maxWorkHeight
        binding.drawingImgView.layoutParams.width = (workOffsetX * scale).toInt()
        binding.drawingImgView.setOnDrawClickListener(this)
        binding.drawingImgView.setOnRunCallBack(runCallback)
        // The first-run guide points at the first work to colour, coming from the first NPC.
        guideWork = works.firstOrNull { it.clickable && !it.isNPC }.takeIf { FirstRunGuide.isAt(this, FirstRunGuide.STEP_STREET) }
        val guideNpc = works.firstOrNull { it.isNPC }
        binding.drawingImgView.setupWorks(works, townlet, scale, distance, workIndex, guideWork?.uuid ?: "", guideNpc?.uuid ?: "")
    }

    /**
     * The townlet's progress is the sum of its clickable works. A change is stored and told to
     * the map.
     */
    private fun refreshProgress() {
        var total = 0L
        var right = 0L
        townlet.elementData?.forEach { work ->
            work.data.filter { it.clickable }.forEach {
                total += it.totalUnit
                right += it.rightUnit
            }
        }
        if (townlet.totalUnit != total || townlet.rightUnit != right) {
            townlet.totalUnit = total
            townlet.rightUnit = right
            TownletCacheHolder.instance.insertOrUpdate(townlet)
            townlet.notifyTownletChanged()
        }
        binding.numberProgress.max = total.toInt()
        binding.numberProgress.progress = right.toInt()
        binding.tvNumberProgress.text = TownletUtil.getProgressText(TownletUtil.getProgress(total, right))
        binding.drawingImgView.updateAlpha(total, right)
    }

    private fun allWorks(): List<DrawWork> = townlet.elementData?.flatMap { it.data } ?: emptyList()

    /**
     * Finished reward works whose gift has not been taken yet.
     */
    private fun rewardWorks(): List<DrawWork> =
        allWorks().filter { !it.isNPC && it.isRewardElement && it.drawCompleted && it.hasCompletedReward == false }

    private fun refreshRewards() {
        val count = rewardWorks().size
        binding.rlReward.visibility = if (count > 0) View.VISIBLE else View.GONE
        binding.tvRewardNum.text = count.toString()
    }

    /**
     * The reward of a finished NPC or reward work: the server marks it awarded (rewardProps), then
     * the props are added here. The award flag comes back through the work's snapshot.
     */
    private fun rewardWork(work: DrawWork) {
        val from = if (work.isNPC) {
            work.getNPCReward()
            GameProps.REWARD_PROP_FROM_NPC
        } else {
            work.getCompletedReward()
            GameProps.REWARD_PROP_FROM_RANDOM
        }
        work.claimNetReward(townlet.uuid!!) { e ->
            if (e == null) {
                GameProps.onRewardProps(from, GameProps.PROP_BRUSH_TYPE, work.completedRewardBrush)
                GameProps.onRewardProps(from, GameProps.PROP_BUCKET_TYPE, work.completedRewardBucket)
                GameProps.onRewardProps(from, GameProps.PROP_MAGIC_BRUSH_TYPE, work.completedRewardMagicBrush)
                GameProps.onRewardProps(from, GameProps.PROP_WAND_TYPE, work.completedRewardWand)
                work.saveDB()
            }
        }
    }

    private fun screenIndex(): Int = binding.townletScrollView.scrollX / BitmapUtil.getWidthPixels() + 1

    override fun click(work: DrawWork?) {
        work ?: return
        if (work.isNPC) {
            onNpcClick(work, true)
            return
        }
        drawWorkDialog?.showWork(work, townlet, UserInfo.currUserInfo, screenIndex())
        drawWorkDialog?.refreshView()
    }

    override fun onNpcClick(work: DrawWork, showDialog: Boolean) {
        // A finished NPC hands out its gift; one still to colour opens its card.
        if (work.drawCompleted && work.hasCompletedReward == false) {
            rewardWork(work)
        } else if (showDialog) {
            drawWorkDialog?.showWork(work, townlet, UserInfo.currUserInfo, screenIndex())
            drawWorkDialog?.refreshView()
        }
    }

    override fun onGuideRect(imgRect: Rect?, npcRect: Rect?) {
        val work = guideWork ?: return
        if (imgRect == null || !FirstRunGuide.isAt(this, FirstRunGuide.STEP_STREET)) return
        FirstRunGuide.showStreetGuide(this, binding.drawingImgView, imgRect, npcRect, binding.ivGuideArrow) { click(work) }
    }

    /**
     * The run and the cheer of a finished townlet.
     */
    private val runCallback = object : OnRunCallback {
        override fun onStart() {
        }

        override fun onProgress(progress: Float) {
            // The street follows the running person.
            townlet.person?.let {
                val x = (it.mapx + progress) * scale - BitmapUtil.getWidthPixels() / 2
                binding.townletScrollView.scrollTo(x.toInt(), 0)
            }
        }

        override fun onFinish() {
            townlet.hasCompletePlay = true
            TownletCacheHolder.instance.insertOrUpdate(townlet)
            // The finished townlet's video opens over the street.
            if (shareVideoDialog == null) {
                shareVideoDialog = ShareVideoDialog(this@TownletBigImgActivity, binding.containerLayout, { _, _ -> }, {})
            }
            shareVideoDialog?.setTownlet(townlet)
            shareVideoDialog?.reshow()
        }
    }

    /**
     * A finished townlet plays its run and cheer once.
     */
    private fun playIfCompleted() {
        if (townlet.hasComplete && !townlet.hasCompletePlay) {
            binding.drawingImgView.startDrawing()
        }
    }

    override fun onResume() {
        super.onResume()
        BackgroundMusicTask.playMusic(R.raw.music_street)
        val work = changedWork ?: return
        changedWork = null
        binding.drawingImgView.showWork(work)
        val oldRight = townlet.rightUnit
        refreshProgress()
        refreshRewards()
        if (townlet.rightUnit > oldRight) {
            ProgressRewardDialog.create(oldRight, townlet.rightUnit, townlet.totalUnit) {
                playIfCompleted()
            }.showDialog(supportFragmentManager, ProgressRewardDialog::class.java.simpleName)
        } else {
            playIfCompleted()
        }
    }

    override fun onPause() {
        super.onPause()
        BackgroundMusicTask.stopMusic(R.raw.music_street)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // ShareActivity answers 999 once the share app has returned; the townlet video's first
        // share earns the townlet's share rewards.
        if (requestCode == 10 && resultCode == ShareActivity.getResultCode() && !townlet.hasShared) {
            townlet.getShareReward()
            GameProps.onRewardProps(GameProps.REWARD_PROP_FROM_SHARE, GameProps.PROP_BRUSH_TYPE, townlet.shareRewardBrush)
            GameProps.onRewardProps(GameProps.REWARD_PROP_FROM_SHARE, GameProps.PROP_BUCKET_TYPE, townlet.shareRewardBucket)
            GameProps.onRewardProps(GameProps.REWARD_PROP_FROM_SHARE, GameProps.PROP_MAGIC_BRUSH_TYPE, townlet.shareRewardMagicBrush)
            GameProps.onRewardProps(GameProps.REWARD_PROP_FROM_SHARE, GameProps.PROP_WAND_TYPE, townlet.shareRewardWand)
            townlet.hasShared = true
            TownletCacheHolder.instance.insertOrUpdate(townlet)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!::binding.isInitialized) return
        worksRegistrations.forEach { it.remove() }
        drawWorkDialog?.removeView()
        if (shareVideoDialog?.isShowing() == true) shareVideoDialog?.dismiss()
        binding.drawingImgView.stopDrawing()
    }

    override fun onScrollStart() {
    }

    override fun onScrollChanged(view: HorizontalScrollView, l: Int, t: Int, oldl: Int, oldt: Int) {
    }

    override fun onScrollEnd() {
        RI.savePrefs(this, RI.KEY_TOWNLET_MOVEX + townlet.uuid, binding.townletScrollView.scrollX)
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("draw-workimg-changed")])
    fun drawWorkChanged(event: DrawWork.DrawWorkChangedEvent) {
        changedWork = event.drawWork
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("draw-workimg-completed")])
    fun drawWorkCompleted(event: DrawWork.DrawWorkCompletedEvent) {
        changedWork = event.drawWork
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("draw-workimg-changed-bg")])
    fun drawWorkChangedBg(event: DrawWork.DrawWorkChangedBgEvent) {
        binding.drawingImgView.showWork(event.drawWork)
        refreshProgress()
        refreshRewards()
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("DRAW_WORKING_NPC")])
    fun drawWorkNpc(event: DrawWork.DrawWorkNpcEvent) {
        binding.drawingImgView.updateReward(event.drawWork)
        binding.drawingImgView.invalidate()
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("DRAW_WORKING_SHOW_REWARD")])
    fun drawWorkShowReward(event: DrawWork.DrawWorkShowRewardEvent) {
        refreshRewards()
    }

    internal class StartTimeComparator : Comparator<WorkIndex> {
        override fun compare(o1: WorkIndex?, o2: WorkIndex?): Int {
            // Orders by startTime. A null entry fails on the !! first.
            return compareValues(o1!!.startTime, o2!!.startTime)
        }
    }
}
