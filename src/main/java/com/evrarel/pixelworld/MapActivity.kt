/*
 * Ties the map view, the townlet panel under it, billing and the first-run guide to a townlet list
 * and map that onCreate takes once out of DataCache. Taps on the map come back through onDrawClick
 * and set selectedUuid, and every later refresh goes through showTownlet, which rebuilds the whole
 * panel from that field. Results of unlocking a townlet or claiming a key arrive as RxBus events
 * from Townlet and GameProps; the Cloud Functions calls themselves are checked only for failure.
 * Lifecycle methods test whether binding is set, because onCreate returns before inflating when
 * redirectToLaunchIfRestored is true.
 */
package com.evrarel.pixelworld

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.MapBinding
import app.draw.PermissionManager
import app.drawing.AlertFragmentHost
import app.guide.FirstRunGuide
import cache.DataCache
import com.bumptech.glide.Glide
import com.evrarel.pixelworld.base.BaseNoTitleActivity
import com.evrarel.pixelworld.billing.InAppBillingManager
import com.evrarel.pixelworld.billing.RemoveAdsManager
import com.evrarel.pixelworld.bean.DrawMap
import com.evrarel.pixelworld.bean.ItemMap
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.event.DialogBannerLoadedEvent
import com.evrarel.pixelworld.event.MapBannerLoadedEvent
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.firebase.FunctionsClient
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.music.service.BackgroundMusicTask
import com.evrarel.pixelworld.ui.activity.AboutActivity
import com.evrarel.pixelworld.ui.activity.TownletBigImgActivity
import com.evrarel.pixelworld.ui.dialog.BannerDialogFragment
import com.evrarel.pixelworld.ui.dialog.BuyKeyDialogFragment
import com.evrarel.pixelworld.ui.dialog.MessageDialogFragment
import com.evrarel.pixelworld.ui.dialog.RemoveAdsDialog
import com.evrarel.pixelworld.ui.dialog.alertFragment
import com.evrarel.pixelworld.ui.dialog.showBuyBindDialog
import com.evrarel.pixelworld.utils.CommonKit
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.RI
import com.evrarel.pixelworld.utils.TownletUtil
import com.evrarel.pixelworld.utils.openMarket
import com.evrarel.pixelworld.utils.toastOne
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import events.AdsBuyResult
import events.AdsStateChanged
import guidebase.Guide
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The world map, the home screen LaunchActivity opens once the user's data is set up. LaunchActivity
 * hands it the townlets (oldest first) and the map through DataCache under townletsKey and
 * itemMapKey. A tap on a townlet selects it; the panel below shows its thumbnail, progress, key
 * progress and the Enter button: enter an unlocked townlet, unlock a locked one with a key.
 */
class MapActivity : BaseNoTitleActivity(), CoroutineScope, AlertFragmentHost {

    companion object {
        private const val TAG = "MapActivity"

        /**
         * Both keys start with the class name, e.g. com.evrarel.pixelworld.MapActivity.townlets,
         * so they cannot collide with keys other screens put in DataCache.
         */
        val townletsKey = "${MapActivity::class.java.name}.townlets"
        val itemMapKey = "${MapActivity::class.java.name}.itemMap"
    }

    /**
     * Public so BigKeyAnimationListener and MapGuideLayoutListener can reach the views; it stays
     * uninitialized when onCreate finishes early, and reading it then throws.
     */
    lateinit var binding: MapBinding

    /**
     * Coroutines launched from this activity, such as the sign-in started from the account-exists
     * alert, run on the main thread and are cancelled in onDestroy.
     */
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    /**
     * The first-run guide, shown by MapGuideLayoutListener once llEnter is measured. The
     * map view runs in guide mode while it is set.
     */
    var guide: Guide? = null

    /**
     * Both are set once in onCreate and never reassigned; an empty list keeps the panel hidden for
     * every uuid, and a null map makes loadMap do nothing.
     */
    private var townlets: List<Townlet> = emptyList()
    private var itemMap: ItemMap? = null

    /**
     * The townlet the panel shows: the newest unlocked one at first, then the last one tapped.
     */
    private var selectedUuid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The map's input lives only in memory, so a recreated map starts again from the launcher.
        if (redirectToLaunchIfRestored(savedInstanceState)) {
            // Returning before inflation leaves binding uninitialized, which onResume, onPause and
            // onDestroy test for.
            finish()
            return
        }
        binding = MapBinding.inflate(layoutInflater)
        setContentView(binding.root)

        @Suppress("UNCHECKED_CAST")
        townlets = DataCache.instance.getCache().remove(townletsKey) as? List<Townlet> ?: emptyList()
        itemMap = DataCache.instance.getCache().remove(itemMapKey) as? ItemMap
        // With oldest-first order, lastOrNull picks the newest unlocked townlet: for A unlocked, B
        // unlocked, C locked it picks B; with none unlocked the uuid is empty and the panel stays
        // hidden.
        selectedUuid = townlets.lastOrNull { it.hasUnlocked }?.uuid ?: ""

        binding.rvKeys.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.llEnter.setOnClickListener { onEnterClick() }
        binding.btnBanner.setOnClickListener { CommonKit.mapBanner?.let { openMarket(it.pkgName) } }
        // The map view reports taps, guide readiness, load completion and cleared clouds through
        // the overrides in the map view region below.
        binding.lavBitmap.setOnDrawClickListener(this)
        binding.btnRemoveAds.setOnClickListener { RemoveAdsDialog.newInstance().showDialog(supportFragmentManager, "remove_ads") }
        binding.ivUserRight.setOnClickListener {
            SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
            startActivity(Intent(this, AboutActivity::class.java))
        }

        // The panel itself is first filled by showTownlet in onResume, which runs after onCreate.
        refreshUser()
        refreshProps()
        // The remote config may have arrived while LaunchActivity was in front.
        showMapBanner()
        showDialogBanner()

        PermissionManager.getInstance().checkPermission(this, 0, IgnoredPermissionCallback())

        // Billing lives as long as the map; orders whose check was lost are sent again.
        InAppBillingManager.get().bindService(this)
        RemoveAdsManager.get().init(this) { InAppBillingManager.get().verifyErrorOrders() }

        // The guide is built only at the map step. Its end callback clears guide, turns off guide
        // mode, removes the clouds over every unlocked townlet and releases the view's caches. It
        // then re-enables llEnter, which MapGuideLayoutListener disabled, and enters the selected
        // townlet.
        if (FirstRunGuide.isAt(this, FirstRunGuide.STEP_MAP)) {
            guide = FirstRunGuide.mapGuide(this, binding.viewGuide, binding.llEnter) {
                guide = null
                binding.lavBitmap.disableGuide()
                townlets.filter { it.hasUnlocked }.forEach { binding.lavBitmap.removeTownClouds(it.uuid!!) }
                binding.lavBitmap.releaseCaches()
                binding.llEnter.isEnabled = true
                onEnterClick()
            }
        }
        // loadMap needs the view's measured height for its scale, so it waits for layout; guide is
        // assigned above, so setMaps already knows whether guide mode is on.
        binding.lavBitmap.doOnLayout { loadMap() }
    }

    override fun onResume() {
        super.onResume()
        // After an early finish in onCreate nothing here was set up.
        if (!::binding.isInitialized) {
            return
        }
        // The animation and the map music run only while the screen is in front; onPause stops
        // both.
        binding.lavBitmap.startAnimator()
        BackgroundMusicTask.playMusic(R.raw.music_map)
        // Back from the street: the townlet's progress and rewards may have changed.
        showTownlet(selectedUuid)
    }

    override fun onPause() {
        super.onPause()
        if (!::binding.isInitialized) {
            return
        }
        binding.lavBitmap.stopAnimator()
        BackgroundMusicTask.stopMusic(R.raw.music_map)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scope exists even after an early finish, so it is cancelled before the binding
        // check.
        scope.cancel()
        // Billing was bound and the map view filled only when onCreate got past inflation, so
        // releasing them is tied to the same check.
        if (::binding.isInitialized) {
            binding.lavBitmap.recycleAll()
            InAppBillingManager.get().unbindService(this)
            RemoveAdsManager.get().destroy()
        }
    }

    /**
     * Joins each map piece to its townlet, so the view knows which townlets lie under clouds, and
     * hands the pieces to the map view at a scale that fits the screen height to screenH.
     */
    private fun loadMap() {
        // Without a map, setMaps is never called and the view stays empty.
        val map = itemMap ?: return
        val datas = map.getDatas()
        // A piece whose townletUuid matches no townlet gets null.
        datas.forEach { drawMap -> drawMap.townlet = townlets.firstOrNull { it.uuid == drawMap.townletUuid } }
        // Fits the map's screenH to the view height: a 1920 px view with screenH 1280 gives 1.5,
        // so a map 2000 wide is drawn 3000 px wide.
        val scale = binding.lavBitmap.height / map.screenH.toFloat()
        binding.lavBitmap.setMaps(
            datas,
            scale,
            map.width,
            map.height,
            (map.width * scale).toInt(),
            (map.height * scale).toInt(),
            selectedUuid,
            DrawMap.COMING_SOON_UUID,
            guide != null,
            Color.parseColor(map.bgColor)
        )
    }

    private fun findTownlet(uuid: String): Townlet? = townlets.firstOrNull { it.uuid == uuid }

    /**
     * Fills the panel for a townlet: its thumbnail (grey while locked), progress, key progress and
     * the Enter button (enter, unlock, or coming soon for the "JS+" piece). No townlet hides it.
     */
    private fun showTownlet(uuid: String) {
        // Stored even when the panel ends up hidden, so refreshes from onResume and from events
        // keep using this uuid.
        selectedUuid = uuid
        val townlet = findTownlet(uuid)
        val comingSoon = uuid == DrawMap.COMING_SOON_UUID
        // An empty or unknown uuid hides the panel; the coming-soon uuid has no townlet but still
        // shows it.
        if (townlet == null && !comingSoon) {
            binding.rlTownleLayout.visibility = View.GONE
            return
        }
        binding.rlTownleLayout.visibility = View.VISIBLE

        // For coming soon the townlet is null, so only tvComingSoon shows: no enter label, grey
        // label, key, lock or progress row.
        val unlocked = townlet?.hasUnlocked == true
        binding.tvComingSoon.isVisible = comingSoon
        binding.tvEnter.isVisible = unlocked
        binding.tvEnterGray.isVisible = townlet != null && !unlocked
        refreshEnterKey(townlet)
        binding.rlProLayout.isVisible = townlet != null

        if (townlet == null) {
            // Coming soon clears the thumbnail and stops before progress and key steps.
            binding.ivTownletMin.setImageDrawable(null)
            return
        }
        // Waits for the thumbnail's height, which sets the scale: a 120 px view for a townlet 40
        // high gives 3.0; the last argument greys a locked townlet.
        binding.ivTownletMin.doOnLayout {
            binding.ivTownletMin.setData(townlet.bgData ?: emptyList(), townlet, townlet.width,
                binding.ivTownletMin.height / townlet.height.toFloat(), !unlocked)
        }
        // The value from TownletUtil feeds both the text and the animated bar.
        val progress = TownletUtil.getProgress(townlet.totalUnit, townlet.rightUnit)
        binding.tvNumber.text = TownletUtil.getProgressText(progress)
        binding.numberProgressMap.animateProgress(progress.toLong(), 100L) {}
        refreshKeyProgress(townlet)
    }

    /**
     * One step per reward work of the townlet, lit once the work's reward is taken. When all are
     * taken and the townlet's key is not yet received, the key is claimed from the server.
     */
    private fun refreshKeyProgress(townlet: Townlet) {
        val rewardIds = townlet.rewardIds
        // The steps and the key icon both hide when the townlet has no reward works.
        binding.rvKeys.isVisible = rewardIds.isNotEmpty()
        binding.ivProgressKey.isVisible = rewardIds.isNotEmpty()
        // This return also keeps the claim below from firing, since all is true on an empty list.
        if (rewardIds.isEmpty()) {
            return
        }
        // Uuids of every element, across all groups of elementData, whose reward is taken; a null
        // elementData counts as none.
        val awarded = townlet.elementData.orEmpty().flatMap { it.data }
            .filter { it.hasCompletedReward == true }
            .mapNotNull { it.uuid }
        // One flag per reward id, in rewardIds order: ids a, b, c with a and c taken give true,
        // false, true, drawn at alpha 1, 0.3, 1.
        val steps = rewardIds.map { awarded.contains(it) }
        // A new adapter each time, since KeyStepAdapter's list is fixed when it is built.
        binding.rvKeys.adapter = KeyStepAdapter(steps)
        // The key icon is full once the key is held and faded to 0.4 before.
        binding.ivProgressKey.alpha = if (townlet.hasKey) 1f else 0.4f
        // Every showTownlet that finds all steps lit while hasKey is still false calls rewardKey
        // again.
        if (!townlet.hasKey && steps.all { it }) {
            rewardKey(townlet)
        }
    }

    private fun rewardKey(townlet: Townlet) {
        // The map document's isReceiveKey answers through Townlet's snapshot listener
        // (MAP_HASKEY_CHANGED).
        FunctionsClient.get().getRewardKeyFunction()
            .call(mapOf("townletUid" to townlet.uuid!!))
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // A failure is only logged; the next refresh that finds all steps lit asks
                    // again.
                    Log.e(TAG, "rewardKey fail: ${task.exception}")
                }
            }
    }

    private fun onEnterClick() {
        // The click sound plays even when nothing is selected.
        SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
        // Coming soon and an empty selection have no townlet and stop here.
        val townlet = findTownlet(selectedUuid) ?: return
        if (townlet.hasUnlocked) {
            // TownletBigImgActivity receives the townlet through DataCache, the same hand-off this
            // screen gets from LaunchActivity.
            DataCache.instance.put(RI.KEY_TOWNLET_CARD, townlet)
            startActivity(Intent(this, TownletBigImgActivity::class.java))
        } else if (GameProps.keyCount > 0) {
            unlockTownlet(townlet)
        } else {
            // With no keys left the buy dialog opens; its first callback refreshes the key count
            // and its second starts the account-link flow.
            BuyKeyDialogFragment.newInstance("PROPS_KEY", { refreshProps() }, { showBuyBind() })
                .show(supportFragmentManager, "buy_key")
        }
    }

    /**
     * Spends a key on the server. The map document's isUnlock answers through Townlet's snapshot
     * listener (MAP_UNLOCK_CHANGED), and the key count through GameProps.
     */
    private fun unlockTownlet(townlet: Townlet) {
        FunctionsClient.get().getUnlockMapFunction()
            .call(mapOf("townletUid" to townlet.uuid!!))
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e(TAG, "unlockMap fail: ${task.exception}")
                    // Success needs no action here, since the unlock event updates the map and the
                    // panel.
                    toastOne(R.string.load_fail)
                }
            }
    }

    /**
     * A guest must link a Google account before buying a key. A Google account that already
     * belongs to another user is offered as a switch.
     */
    private fun showBuyBind() {
        // The final lambda builds the account-exists alert, and confirming it runs
        // signInFromAlert.
        showBuyBindDialog(2, "", null, null) {
            alertFragment(R.string.dialog_tips, R.string.tip_account_exist) {
                setFirstButton(this@MapActivity.getString(R.string.cancel))
                // launch runs in this activity's scope without dispatching, so signInFromAlert
                // runs inside the click until its first suspension; the launched coroutine's own
                // scope is passed as scope.
                setSecondButton(this@MapActivity.getString(R.string.confirm)) { alert ->
                    launch(start = CoroutineStart.UNDISPATCHED) { signInFromAlert(alert, this) }
                }
            }.showDialog(supportFragmentManager, "account_exist")
        }
    }

    /**
     * The default reads UserInfo.currUserInfo at each call; a null user leaves the header as it
     * was.
     */
    private fun refreshUser(userInfo: UserInfo? = UserInfo.currUserInfo) {
        userInfo ?: return
        binding.ivUserImg.setAssetsName(userInfo.image?.assets)
        binding.tvUserName.text = userInfo.name
    }

    /**
     * Shows the user's key count.
     */
    fun refreshProps() {
        binding.tvKeyNum.text = GameProps.keyCount.toString()
        // The Enter button's key or lock icon depends on the count too.
        refreshEnterKey(findTownlet(selectedUuid))
    }

    /**
     * The Enter button of a locked townlet shows a key while the user has one, else a lock.
     */
    private fun refreshEnterKey(townlet: Townlet?) {
        // Locked means a townlet exists and is not unlocked: locked with 0 keys shows the lock,
        // with 2 keys the key; unlocked, coming soon or no townlet hide both.
        val locked = townlet != null && !townlet.hasUnlocked
        binding.ivEnterKey.isVisible = locked && GameProps.keyCount > 0
        binding.ivLock.isVisible = locked && GameProps.keyCount <= 0
    }

    private fun showBigKey() {
        binding.rlBigKeyLayout.visibility = View.VISIBLE
        // Grows the big key from nothing to full size about its center over 800 ms; the listener
        // then hides the overlay and refreshes props before redrawing the panel.
        val animation = ScaleAnimation(0f, 1f, 0f, 1f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.duration = 800
        animation.setAnimationListener(BigKeyAnimationListener(this) { showTownlet(selectedUuid) })
        binding.ivBigKey.startAnimation(animation)
    }

    private fun showMapBanner() {
        val banner = CommonKit.mapBanner ?: return
        // A disabled or missing banner leaves the button's visibility as it was.
        if (!banner.enable) {
            return
        }
        binding.btnBanner.visibility = View.VISIBLE
        Glide.with(this).load(banner.url).into(binding.btnBanner)
    }

    /**
     * The dialog banner shows at most once per its interval in days.
     */
    private fun showDialogBanner() {
        val banner = CommonKit.dialogBanner ?: return
        val last = RI.loadOptionLong(this, RI.KEY_LAST_SHOW_DIALOG_BANNER, 0L)
        val now = System.currentTimeMillis()
        // Shows once more than intervalDate days have passed since the last show; 3 days is
        // 259200000 ms, and a stored 0 means the first call shows.
        if (banner.enable && now - last > TimeUnit.DAYS.toMillis(banner.intervalDate.toLong())) {
            // Saved before showing, so a second banner event within the interval does not open it
            // again.
            RI.savePrefs(this, RI.KEY_LAST_SHOW_DIALOG_BANNER, now)
            BannerDialogFragment().showDialog(supportFragmentManager, "dialog_banner")
        }
    }

    /**
     * Signs the guest out and starts again from LaunchActivity, where the user signs in to the
     * Google account.
     */
    fun continueSignIn() {
        AuthManager.instance.signOut()
        val intent = Intent(this, LaunchActivity::class.java)
        // CLEAR_TASK with NEW_TASK finishes this activity and the rest of its task, so
        // LaunchActivity starts on an empty stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Signs in with a Google ID token, then starts again from LaunchActivity, which loads that
     * user's data.
     */
    suspend fun signInWithToken(idToken: String?) {
        val result = try {
            // A null token skips the call, and anything thrown by the call also leaves result
            // null.
            idToken?.let { AuthManager.instance.firebaseAuthByGoogleWithTimeout(it) }
        } catch (_: Throwable) {
            null
        }
        // A result without a user fails the same way as a null one.
        if (result?.user != null) {
            val intent = Intent(this, LaunchActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        } else {
            toastOne(R.string.load_fail)
        }
    }

    //region map view

    override fun onDrawClick(map: DrawMap?, townletUuid: String) {
        // A tap on the coming-soon piece shows the coming-soon panel, and a uuid with no townlet
        // hides it.
        showTownlet(townletUuid)
    }

    override fun onGuideMapReady() {
        // The guide shows only after llEnter is measured, which MapGuideLayoutListener waits for.
        binding.llEnter.viewTreeObserver.addOnGlobalLayoutListener(MapGuideLayoutListener(this))
    }

    override fun onMapLoaded() {
        // Once loaded, the view highlights the current selection.
        binding.lavBitmap.selectTown(selectedUuid)
    }

    override fun onCloudsRemoved(townletUuid: String?) {
        // Only the selected townlet's panel is redrawn; a null uuid never matches, since
        // selectedUuid is never null.
        if (townletUuid == selectedUuid) {
            showTownlet(selectedUuid)
        }
    }

    //endregion

    //region RxBus

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("MAP_UNLOCK_CHANGED")])
    fun townletUnlockChanged(event: Townlet.TownletUnlockChangedEvent) {
        val townlet = event.townlet
        // Only a townlet that became unlocked changes the map; otherwise at most the panel is
        // refreshed.
        if (townlet.hasUnlocked) {
            // The clouds fade out, then onCloudsRemoved refreshes the panel.
            binding.lavBitmap.setTownletLock(townlet.uuid!!)
            binding.lavBitmap.unlockTown()
        }
        // For the selected townlet the panel is redrawn now, and again from onCloudsRemoved once
        // the clouds are gone.
        if (townlet.uuid == selectedUuid) {
            showTownlet(selectedUuid)
        }
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("MAP_HASKEY_CHANGED")])
    fun townletHaskeyChanged(event: Townlet.TownletHaskeyChangedEvent) {
        // Only gaining a key plays the animation; losing one does nothing here.
        if (event.townlet.hasKey) {
            showBigKey()
        }
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("townlet-changed")])
    fun townletChanged(event: Townlet.TownletChangedEvent) {
        if (event.townlet.uuid == selectedUuid) {
            showTownlet(selectedUuid)
        }
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("game-props-changed")])
    fun gamePropsChanged(event: GameProps.GamePropsChangeEvent) {
        // The key count and the Enter button's icon follow every props change.
        refreshProps()
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag(UserInfo.ACTION_USER_INFO_UPDATED)])
    fun userInfoUpdated(event: UserInfo.UserInfoUpdatedEvent) {
        refreshUser(event.userInfo)
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("MAP_BANNER_LOADED")])
    fun mapBannerLoaded(event: MapBannerLoadedEvent) {
        // A banner can arrive after onCreate, so its event runs the same check again.
        showMapBanner()
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("DIALOG_BANNER_LOADED")])
    fun dialogBannerLoaded(event: DialogBannerLoadedEvent) {
        showDialogBanner()
    }

    // The remove-ads button is hidden once the item is owned.
    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("ADS_STATE_CHANGED")])
    fun adsStateChanged(event: AdsStateChanged) {
        // != true also shows the button while removeAds is null.
        binding.btnRemoveAds.isVisible = RemoveAdsManager.get().removeAds != true
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("ADS_BUY_RES")])
    fun adsBuyResult(event: AdsBuyResult) {
        toastOne(if (event.success) R.string.verify_order_success else R.string.network_error)
    }

    //endregion

    /**
     * The steps toward the townlet's key, one per reward work: lit when its reward is taken.
     */
    inner class KeyStepAdapter(private val steps: List<Boolean>) : RecyclerView.Adapter<KeyStepAdapter.KeyStepViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyStepViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_map_key, parent, false)
            return KeyStepViewHolder(v)
        }

        override fun getItemCount(): Int = steps.size

        override fun onBindViewHolder(holder: KeyStepViewHolder, position: Int) {
            // Rebinding sets alpha both ways, so a recycled view never keeps a lit state it should
            // not have.
            holder.itemView.alpha = if (steps[position]) 1f else 0.3f
        }

        /**
         * Holds no views of its own; only itemView's alpha is changed.
         */
        inner class KeyStepViewHolder(v: View) : RecyclerView.ViewHolder(v)
    }
}
