/*
 * Runs the launch screen. It holds back login until the privacy choice is accepted, then opens
 * LoginActivity for a result. After login it either shows a character picker for a new user, or
 * seeds Firestore map data, before handing off to MapActivity. onCreate asks the stores to load
 * through the event bus, and the three RxBus subscribers fill the townlet list, the character list
 * and the cached map as results arrive. Two flags meet in startMapIfReady: launchReady, set once
 * the user's data is saved or confirmed, and mapLoaded, set by the map event; whichever comes last
 * triggers the hand-off.
 */
package com.evrarel.pixelworld

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.guide.FirstRunGuide
import app.bitmap.BitmapManagerProvider
import cache.DataCache
import com.evrarel.pixelworld.base.BaseNoTitleActivity
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Image
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.firebase.FirestoreRepository
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.music.service.BackgroundMusicTask
import com.evrarel.pixelworld.store.CharacterStore
import com.evrarel.pixelworld.store.DrawWorkStore
import com.evrarel.pixelworld.store.MapStore
import com.evrarel.pixelworld.store.VersionStore
import com.evrarel.pixelworld.ui.dialog.MessageDialogFragment
import com.evrarel.pixelworld.ui.dialog.alertFragment
import com.evrarel.pixelworld.ui.dialog.createNameInputDialog
import com.evrarel.pixelworld.ui.dialog.showPrivacyDialog
import com.evrarel.pixelworld.utils.CommonKit
import com.evrarel.pixelworld.utils.RI
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.toastOne
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.SetOptions
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import app.binding.ActivityLaunchBinding
import action.BusAction
import eventbus.AppEventBus
import helper.ContextHelper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlin.collections.mapOf
import kotlin.collections.sortWith
import kotlin.collections.last
import tracking.PageTracker

class LaunchActivity : BaseNoTitleActivity() {
    private lateinit var binding: ActivityLaunchBinding
    /**
     * Spinning loading indicator, started only on the returning-user path; onDestroy cancels it so
     * the infinite animation does not keep running.
     */
    private var rotateAnimator: Animator? = null

    /**
     * Character chosen in the picker; set to the first character when the list loads and replaced
     * by the adapter's click callback, then saved as the image of a new user.
     */
    private var currentImage: Image? = null

    private var initIndex = 0
    private var created = false
    private var initFlag = false
    private var retryFlag = false
    private var retryCount = 0

    /**
     * launchReady and mapLoaded must both be true before startMapIfReady leaves for the map; each
     * is set from a different asynchronous path.
     */
    private var launchReady = false
    /**
     * Set when startGameFlow runs before any townlets have loaded, so the townlet event starts the
     * flow instead.
     */
    private var townletsPending = false
    /**
     * True once the character form is visible; onResume plays the picker music only then.
     */
    private var characterFormShown = false
    /**
     * Overwritten from a per-user pref in onActivityResult before it is read.
     */
    private var versionChecked = true
    private var mapLoaded = false

    /**
     * Townlets from the draw-work event, sorted by creation time; authenticateAndSaveUser seeds
     * one map document per entry.
     */
    private var townlets = mutableListOf<Townlet>()
    /**
     * Boys then girls of each loaded group, in event order; an index into this list is the role
     * number stored on the user document.
     */
    private val characters = mutableListOf<Image>()

    /**
     * Both prefs are read on first access and kept for this activity instance, so later savePrefs
     * calls do not change the values seen here.
     */
    private val firstLaunchLazy by lazy { RI.loadOptionBoolean(ContextHelper.getApplication(this), "key.first.launch", true) }
    private val privacyAcceptedLazy by lazy { RI.loadOptionBoolean(ContextHelper.getApplication(this), "key.access.privacy", false) }

    private val disposables = CompositeDisposable()

    private val isFirstLaunch: Boolean
        get() = firstLaunchLazy

    private val isPrivacyAccepted: Boolean
        get() = privacyAcceptedLazy

    //region view

    private fun setupViews() {
        // Character-form controls stay hidden until the login result shows the user has no name
        // yet.
        binding.nameText.visibility = View.GONE
        binding.btnPaint.visibility = View.GONE
        binding.bottomBgView.visibility = View.GONE
        binding.numberText.visibility = View.GONE
        binding.characterList.visibility = View.INVISIBLE

        binding.nameText.setOnClickListener { v -> onImportClick(v) }
        binding.nameText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Shows the current length against a fixed limit of 10, e.g. 7 characters fills
                // the string with 7 and 10; at 10 or more the counter turns red.
                binding.numberText.text =
                    getString(R.string.input_length, s?.length ?: 0, 10)
                binding.numberText.setTextColor(ContextCompat.getColor(ContextHelper.getApplication(this), if ((s?.length ?: 0) >= 10) R.color.pop_red else R.color.text_black_66666666))
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Setting empty text fires the watcher once, so the counter starts at zero.
        binding.nameText.setText("")

        binding.btnPaint.setOnClickListener { v -> onCreateCharacterClick(v) }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.characterList.layoutManager = layoutManager

        PageTracker.onPageStart()

        // Login opens only after the privacy dialog has been accepted, now or on an earlier
        // launch; declining, or dismissing without acceptance, closes the screen.
        if (!isFinishing) {
            if(!isPrivacyAccepted) {
                showPrivacyDialog(
                    disagreeCallback = {
                        finish()
                        doAnalytics.logEvent("隐私弹窗_点击", getAnalyticsBundle("选择" to "2"))
                            .logEventFacebook("privacy_click", getAnalyticsBundle("select" to "2"))
                    },
                    agreeCallback = {
                        RI.savePrefs(ContextHelper.getApplication(this), "key.access.privacy", true)
                        doAnalytics.logEvent("隐私弹窗_点击", getAnalyticsBundle("选择" to "1"))
                            .logEventFacebook("privacy_click", getAnalyticsBundle("select" to "1"))
                        openLoginActivity()
                    },
                    dismissCallback = {
                        if(!isFinishing && !isPrivacyAccepted) {
                            finish()
                        }
                    },
                )
            } else {
                // Privacy was accepted on an earlier launch, so login opens directly.
                openLoginActivity()
            }
        }
    }

    private fun openLoginActivity() {
        // onActivityResult handles only request code 100; the result code decides between the
        // character form, the game flow and closing.
        startActivityForResult(Intent(ContextHelper.getApplication(this), LoginActivity::class.java), 100)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun setCurrentImage(image: Image) {
        this.currentImage = image
    }

    /**
     * Called from the seeding success path, the character save paths and the returning-user path;
     * it only marks readiness, and the map opens once the map data has also arrived.
     */
    private fun markLaunchReady() {
        launchReady = true
        startMapIfReady()
    }

    private fun startMapIfReady() {
        // If the update dialog blocks the hand-off here, it can only happen on a later call from
        // markLaunchReady or mapReloaded.
        if (launchReady && mapLoaded && !isUpdateDialogShowing() && !isFinishing) {
            townlets.forEach { it.initSnapshotListener() }
            // The first launch's map starts the first-run guide.
            if (isFirstLaunch) FirstRunGuide.start(this)
            startActivity(Intent(ContextHelper.getApplication(this), MapActivity::class.java))
            // Finishing takes the launch screen off the back stack once the map is open.
            finish()
        }
    }

    //endregion

    //region login

    private fun authenticateAndSaveUser(completeFn: () -> Unit, errFn: () -> Unit) {
        // Requires a signed-in user; the non-null assertion throws otherwise, so this must run
        // after login.
        val uid = AuthManager.instance.currentUserId!!
        FirestoreRepository.instance
            .runTransaction {
                val db = FirestoreRepository.instance
                val userDoc = db.userDocument(uid)
                val snapshot = it.get(userDoc)
                // Map documents are seeded only when the user document does not exist yet.
                // Firestore transactions need all reads before writes, so the get comes first.
                if(!snapshot.exists()) {
                    for(townlet in townlets) {
                        // Each map document is keyed by the user id and the townlet uuid, which
                        // must be non-null.
                        val mapRef = db.mapDocument(uid, townlet.uuid!!)

                        val rewards = mutableListOf<String>()
                        val candidates = mutableListOf<DrawWork>()
                        // Candidates are the clickable, non-NPC items across all of the townlet's
                        // draw works; a null elementData leaves the list empty.
                        val items = townlet.elementData?.flatMap { work ->  work.data.filter { !it.isNPC && it.clickable } }
                        items?.also(candidates::addAll)

                        val rand = Random()
                        // Ten distinct ids are drawn without replacement when at least ten
                        // candidates exist, e.g. 14 candidates leave 4 unpicked; with 9 or fewer,
                        // rewardIds is saved empty.
                        if (candidates.size >= 10) {
                            while (rewards.size < 10) {
                                val id = candidates.removeAt(rand.nextInt(candidates.size)).uuid!!
                                rewards.add(id)
                            }
                        }

                        val fields =
                            mapOf(
                                "isReceiveKey" to townlet.hasKey,
                                "isUnlock" to townlet.hasUnlocked,
                                "uuid" to townlet.uuid!!,
                                "rewardIds" to rewards,
                                )
                        // Merge keeps any other fields already on the map document.
                        it.set(mapRef, fields, SetOptions.merge())
                    }
                }
            }
            .addOnCompleteListener {
                // Any failure, including a failed transaction, goes to errFn after the stack trace
                // is printed.
                if (it.isSuccessful) {
                    completeFn.invoke()
                } else {
                    it.exception?.printStackTrace()
                    errFn.invoke()
                }
            }
    }

    /**
     * Runs the map-seeding transaction first and calls completeFn only when it succeeds; a failure
     * dismisses the loading dialog and shows the network toast.
     */
    private fun runWithNetworkRetry(completeFn: () -> Unit) {
        retryCount = 0
        retryFlag = false
        authenticateAndSaveUser({
             completeFn.invoke()
        }, {
            showNetworkError()
        })
    }

    private fun showNetworkError() {
        dismissLoadingDialog()
        toastOne(R.string.network_error)
    }
    //endregion

    //region initialization

    private fun startGameFlow() {
        // With no townlets the seeding transaction would write nothing, so the start waits for the
        // townlet event, which calls back here.
        if(townlets.size  > 0) {
            townletsPending = false
            // The loading dialog is dismissed on failure; on success the screen finishes when the
            // map opens.
            showLoadingDialog {}
            runInitialization()
        } else {
            townletsPending = true
        }
    }

    private fun runInitialization() {

        initIndex = 0
        initFlag = false

        authenticateAndSaveUser({
            // The first-launch pref is cleared here, but isFirstLaunch was already read in
            // onCreate, so the guide still starts at this launch's hand-off.
            RI.savePrefs(ContextHelper.getApplication(this), "key.first.launch", false)
            markLaunchReady()
            // Per-user flag: uid abc gives the key abckey_map_version_16. When it is true on a
            // later login, onActivityResult skips seeding and marks the launch ready.
            RI.savePrefs(ContextHelper.getApplication(this), "${AuthManager.instance.currentUserId ?: "default"}key_map_version_16", true)
        }, {
            dismissLoadingDialog()
            toastOne(R.string.network_error)
        })
    }

    //endregion

    //region override methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch that brings an existing task forward closes this new instance instead of
        // running the launch flow again.
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish()
            return
        }
        // With the exit extra set, the screen closes before any loading starts.
        if(intent.getBooleanExtra("ARGS_EXIT_APP", false)) {
            finish()
            return
        }

        // Creates each store singleton, then asks each to load; the results come back as events.
        DrawWorkStore.instance
        MapStore.instance
        VersionStore.instance
        CharacterStore.instance
        AppEventBus.instance.post("load-character", BusAction())
        AppEventBus.instance.post("load-draw-works", BusAction())
        AppEventBus.instance.post("init-load-map", BusAction())
        AppEventBus.instance.post("GET_VERSION", BusAction())

        // Views are bound after the load requests; setupViews uses binding, so it has to follow
        // inflate.
        binding = ActivityLaunchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupViews()

        // The background bitmap arrives through a callback and is drawn unfiltered by
        // showLogoBitmap.
        BitmapManagerProvider.getFromContext(this).loadResource(R.mipmap.img_bg_startup, { bmp -> showLogoBitmap(bmp) }, null)
        BitmapManagerProvider.getFromContext(this).loadResourceInto(R.drawable.img_title, binding.logoImage)
        PageTracker.onPageCreate()
        // This first read fixes the first-launch flag for the rest of the activity's life.
        if(isFirstLaunch) {
            doAnalytics.logEvent("启动页_PV", getAnalyticsBundle())
        } else {
            doAnalytics.logEvent("闪屏_PV", null).logEventFacebook("splash_pv", null)
        }

        CommonKit.updateAppConfig(this)
        created = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the infinite spinner; an infinitely repeating animator keeps running until it is
        // cancelled.
        rotateAnimator?.cancel()
    }

    override fun onResume() {
        // Music plays only while the character form is visible, after a 300 ms delay; onPause
        // clears the pending delay and stops the music.
        if(characterFormShown) {
            Single.just(true)
                .delay(300, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy {
                    playMusic()
                }.addTo(disposables)
        }
        super.onResume()
    }

    override fun onPause() {
        disposables.clear()
        stopMusic()
        super.onPause()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // A visible create button means the user signed in but has no character yet; leaving at
        // that point signs them out.
        if(binding.btnPaint.visibility == View.VISIBLE) {
            AuthManager.instance.signOut()
        }

        // Store data is released when the screen is left with back.
        MapStore.instance.dispose()
        DrawWorkStore.instance.dispose()
    }
    //endregion

    //region events
    private fun onCreateCharacterClick(v: View) {
        SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
        val name = binding.nameText.text.toString()
        // An empty name stops here with a toast.
        if(name.isEmpty()) {
            toastOne(getString(R.string.tip_name_short))
            return
        }

        // A null image means the character list never loaded, so the click does nothing.
        if(currentImage == null) {
            return
        }

        doAnalytics.logEvent("形象_确认", null).logEventFacebook("character_confirm", null)

        // Inside the lambda, this is the dialog, which showConfirmDialog fills with its two
        // buttons.
        val fragment = alertFragment(
            R.string.tip_confirm_title,
            R.string.tip_confirm_character,
        ) { showConfirmDialog(name, this) }

        fragment.show(supportFragmentManager, "confirm_fragment")
    }

    private fun showConfirmDialog(name: String, fragment: MessageDialogFragment) {
        // The second button confirms and saves; the first only logs the cancel.
        fragment.setSecondButton(
            ContextHelper.getApplication(fragment).getString(R.string.ok)
        ) {
            saveCharacterAndConfirm(name, fragment)
        }

        fragment.setFirstButton(
            ContextHelper.getApplication(fragment).getString(R.string.not_yet)
        ) {
            onCancelTip(fragment)
        }
    }

    private fun saveCharacterAndConfirm(name: String, fragment: MessageDialogFragment) {
        // The role is the selected adapter position, falling back to 0 when no adapter is set.
        val adapter = binding.characterList.adapter as? CharacterAdapter
        val position = adapter?.selectedPosition ?: 0
        // The non-null assertion requires a signed-in user.
        val userDoc = FirestoreRepository.instance.userDocument(AuthManager.instance.currentUser!!.uid)
        // Without townlets nothing is saved and no dialog is shown.
        if(townlets.size <= 0) {
            return
        }
        showLoadingDialog {}
        // Map documents are seeded first; the user transaction runs only if that succeeds.
        runWithNetworkRetry {
            FirestoreRepository.instance
                .runTransaction {
                    val snapshot = it.get(userDoc)
                    val userName = snapshot.getString("name")
                    // An existing name means the user already has a character; throwing ends the
                    // transaction without writing and carries the stored info to the completion
                    // listener.
                    if(userName != null) {
                        val userInfo = UserInfo()
                        userInfo.name = userName
                        userInfo.role = snapshot.getLong("role")?.toInt() ?: 0
                        // The stored role maps back to the character list by index; a role out of
                        // range, e.g. 5 with 4 characters, gives no image.
                        userInfo.image = if(userInfo.role >= 0 && userInfo.role < characters.size) characters[userInfo.role] else null
                        throw UserInfoFirestoreException(userInfo)
                    }

                    val userInfo = UserInfo()
                    userInfo.name = name
                    userInfo.role = position
                    userInfo.image = currentImage

                    val fields =
                        mapOf("role" to userInfo.role, "name" to userInfo.name)
                    // Merge keeps any fields already on the user document besides role and name.
                    it.set(userDoc, fields, SetOptions.merge())

                    userInfo
                }
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        RI.savePrefs(ContextHelper.getApplication(fragment), "key.first.launch", false)
                        UserInfo.currUserInfo = it.result
                        markLaunchReady()
                    } else {
                        val t = it.exception
                        // The already-exists exception counts as success: the stored user info
                        // replaces the chosen one and the launch goes on.
                        if(null != t && t is UserInfoFirestoreException) {
                            UserInfo.currUserInfo = t.userInfo
                            markLaunchReady()
                        } else {
                            dismissLoadingDialog()
                            toastOne(R.string.network_error)
                        }
                    }
                }
        }

        // Logged as soon as the save starts, before its result is known; the role is sent 1-based,
        // e.g. position 0 as 1, with the name and its length.
        fragment.doAnalytics.logEvent(
            "形象弹窗_确认",
            fragment.getAnalyticsBundle(
                "形象" to (position+1).toString(),
                "昵称" to name,
                "昵称长度" to name.length.toString(),
            )
        ).logEventFacebook("tip_character_confirm",
            fragment.getAnalyticsBundle(
                "character" to (position+1).toString(),
                "name" to name,
                "length" to name.length.toString(),
            )
        )
    }

    private fun onCancelTip(fragment: MessageDialogFragment) {
        fragment.doAnalytics.logEvent("形象弹窗_取消", null).logEventFacebook("tip_character_cancel", null)
    }

    private fun onImportClick(v: View) {
        doAnalytics.logEvent("形象页_点输入", null).logEventFacebook("character_import", null)

        SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)

        try {
            // The dialog starts with the current name, and the chosen name comes back through
            // setNameFromInput.
            val fragment = createNameInputDialog(
                binding.nameText.text.toString()
            ) {
                setNameFromInput(it)
            }

            fragment.show(supportFragmentManager, "input")
        } catch (t: Throwable) {

        }
    }

    private fun setNameFromInput(name: String) {
        try {
            // Setting the text runs the watcher, so the counter follows the new name.
            binding.nameText.setText(name)
        } catch (t: Throwable) {

        }
    }

    private fun playMusic() {
        BackgroundMusicTask.playMusic(R.raw.person)
    }

    private fun stopMusic() {
        BackgroundMusicTask.stopMusic(R.raw.person)
    }

    //endregion

    //region character

    inner class CharacterAdapter(private var data: List<Image>, private val listener: ((Image) -> Unit)?) : RecyclerView.Adapter<CharacterAdapter.CharacterViewHolder>() {

        /**
         * Index of the highlighted item; starts at 0 and is read back as the role when saving.
         */
        var selectedPosition = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CharacterViewHolder {
            val v = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_character, parent, false)

            return CharacterViewHolder(v)
        }


        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: CharacterViewHolder, position: Int) {
            holder.bindItem(position, data[position])
        }

        inner class CharacterViewHolder(v: View): RecyclerView.ViewHolder(v) {
            private val characterImage = v.findViewById<ImageView>(R.id.ivCharacter)
            private val selectedView = v.findViewById<ImageView>(R.id.ivSelected)

            /**
             * Set at the end of bindItem; -1 until the holder is first bound.
             */
            private var position = -1

            init {
                itemView.setOnClickListener { view -> onItemClick(view) }
            }

            private fun onItemClick(v: View) {
                SoundPoolPlayerUtil.playOld(this@LaunchActivity, R.raw.sound_color)

                // Tapping the item that is already selected only plays the sound.
                if(selectedPosition == position) {
                    return
                }

                // The old position is redrawn without the highlight and the new one with it; both
                // calls are needed because bindItem draws the highlight from selectedPosition.
                notifyItemChanged(selectedPosition)
                selectedPosition = position

                // The tag holds the bound Image, set in bindItem.
                listener?.invoke(v.tag as Image)

                // Logged 1-based, e.g. the third item reports 3.
                doAnalytics.logEvent("形象_选择", getAnalyticsBundle(
                    "形象" to (selectedPosition+1).toString()
                )).logEventFacebook("character_select",
                    getAnalyticsBundle(
                        "character" to (selectedPosition+1).toString()
                    )
                )

                notifyItemChanged(selectedPosition)
            }

            fun bindItem(position: Int, item: Image) {
                itemView.tag = item
                if(selectedPosition == position) {
                    selectedView.visibility = View.VISIBLE

                    val cheers = item.cheers
                    // With three or more cheer frames the selected item animates; with fewer, it
                    // keeps the drawable it already had.
                    if((cheers?.size ?: 0) >= 3) {
                        var drawable0: BitmapDrawable? = null
                        var drawable1: BitmapDrawable? = null
                        var drawable2: BitmapDrawable? = null

                        // Frames load synchronously during the bind; a frame that fails to load is
                        // left out of the animation.
                        BitmapManagerProvider.getFromContext(this@LaunchActivity).loadAssetSync(cheers!![0])?.let {
                            // Clearing the paint flags turns off bitmap filtering and
                            // anti-aliasing, so scaled pixel art keeps hard edges.
                            drawable0 = BitmapDrawable(ContextHelper.getApplication(this).resources, it).apply { paint.flags = 0 }
                        }
                        BitmapManagerProvider.getFromContext(this@LaunchActivity).loadAssetSync(cheers[1])?.let {
                            drawable1 = BitmapDrawable(ContextHelper.getApplication(this).resources, it).apply { paint.flags = 0 }
                        }
                        BitmapManagerProvider.getFromContext(this@LaunchActivity).loadAssetSync(cheers[2])?.let {
                            drawable2 = BitmapDrawable(ContextHelper.getApplication(this).resources, it).apply { paint.flags = 0 }
                        }

                        // Frames play 0, 1, 2, 1 at 200 ms each, an 800 ms back-and-forth cycle
                        // that repeats.
                        val anim = AnimationDrawable().apply {
                            drawable0?.also { addFrame(it, 200) }
                            drawable1?.also { addFrame(it, 200) }
                            drawable2?.also { addFrame(it, 200) }
                            drawable1?.also { addFrame(it, 200) }
                            isOneShot = false
                        }
                        // The start is posted 300 ms later, after the drawable has been set on the
                        // view below.
                        characterImage.postDelayed({ anim.start() }, 300L)
                        characterImage.setImageDrawable(anim)
                    }
                } else {
                    // Unselected items show the static asset; a null asset leaves the previous
                    // image in place.
                    item.assets?.also { assetName ->
                        (BitmapManagerProvider.getFromContext(this@LaunchActivity).loadAssetSync(assetName))?.also {
                            characterImage.setImageBitmap(it)
                            (characterImage.drawable as? BitmapDrawable)?.paint?.flags = 0
                        }
                    }
                    selectedView.visibility = View.GONE
                }
                // Stored last, so a click compares against the position this holder now shows.
                this.position = position
            }
        }
    }

    /**
     * Thrown inside the user transaction to end it when a name already exists; it carries that
     * user's info and the already-exists code.
     */
    class UserInfoFirestoreException(val userInfo: UserInfo): FirebaseFirestoreException("userinfo exists", Code.ALREADY_EXISTS)

    /**
     * Resets the highlight to the first character and redraws it; runs 500 ms after the adapter is
     * set.
     */
    private fun refreshCharacterSelection() {
        val adapter = binding.characterList.adapter
        if(adapter is CharacterAdapter) {
            adapter.selectedPosition = 0
            adapter.notifyItemChanged(adapter.selectedPosition)
        }
    }

    private fun showLogoBitmap(bmp: Bitmap) {
        BitmapDrawable(ContextHelper.getApplication(this).resources, bmp).apply {
            paint.flags = 0
            binding.bgImage.setImageDrawable(this)
        }
    }

    //endregion

    //region RxBus

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("character-loaded")])
    fun characterReloaded(event: CharacterStore.CharacterLoadedEvent) {
        try {
            // Each event replaces the list, so a reload does not duplicate characters.
            characters.clear()
            event.characters.forEach {
                characters.addAll(it.boys)
                characters.addAll(it.girls)
            }

            if(characters.isNotEmpty()) {
                // The first character is preselected, matching the adapter's default index 0.
                currentImage = characters[0]
                binding.characterList.adapter = CharacterAdapter(characters) {
                    setCurrentImage(it)
                }

                binding.characterList.postDelayed({
                    refreshCharacterSelection()
                }, 500L)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("draw-workss-loaded")])
    fun drawWorksReloaded(event: DrawWorkStore.TownletsLoadedEvent) {
        try {
            // Each event replaces the list. The townlets' snapshot listeners need a signed-in user,
            // so they start at the hand-off to the map.
            townlets.clear()

            event.townlets.forEach {
                townlets.add(it.value)
            }

            // Ascending creation time, so the last townlet is the newest and is marked unlocked.
            if(townlets.size > 1) {
                townlets.sortWith(TownletCreateTimeComparator())
            }

            // An empty event makes last() throw; the catch below then skips the cache write and
            // the pending start.
            townlets.last().hasUnlocked = true

            // The cached list is the same instance this screen keeps using.
            DataCache.instance.put(MapActivity.townletsKey, townlets)

            // Resumes a start that was waiting for townlets.
            if(townletsPending) {
                townletsPending = false
                startGameFlow()
            }

            PageTracker.onPageEnd()
        } catch (t: Throwable) {

        }

    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("init-data-loaded")])
    fun mapReloaded(event: MapStore.ItemMapsEvent) {
        // Takes the first map; an empty collection gives none.
        val map = event.itemMaps.firstOrNull()
        if (map != null) {
            DataCache.instance.put(MapActivity.itemMapKey, map)
        }
        // Map readiness is set even when no map came back.
        mapLoaded = true
        startMapIfReady()
    }

    //endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the login request are handled.
        if(requestCode == 100) {
            when(resultCode) {
                RESULT_OK -> {
                    val userInfo = UserInfo.currUserInfo
                    // A missing or empty name means a new user, so the character form is shown
                    // instead of the game flow.
                    if(userInfo?.name.isNullOrEmpty()) {
                        doAnalytics.logEvent("形象页_PV", null).logEventFacebook("character_pv", null)
                        characterFormShown = true
                        binding.nameText.visibility = View.VISIBLE
                        binding.btnPaint.visibility = View.VISIBLE
                        binding.bottomBgView.visibility = View.VISIBLE
                        binding.numberText.visibility = View.VISIBLE
                        binding.characterList.visibility = View.VISIBLE
                    } else {
                        // A per-user flag, saved after seeding succeeds. False runs the seeding
                        // flow; true marks the launch ready and shows a spinner while the map data
                        // loads.
                        versionChecked = RI.loadOptionBoolean(ContextHelper.getApplication(this), "${AuthManager.instance.currentUserId ?: "default"}key_map_version_16", false)
                        if(!versionChecked) {
                            startGameFlow()
                        } else {
                            markLaunchReady()
                            binding.loadingImage.visibility = View.VISIBLE
                            // Rotates 0 to 360 degrees every 1500 ms, at a steady rate and without
                            // end, until onDestroy cancels it.
                            rotateAnimator = ObjectAnimator.ofFloat(binding.loadingImage, "rotation", 0f, 360f).apply {
                                interpolator = LinearInterpolator()
                                duration = 1500L
                                repeatCount = ValueAnimator.INFINITE
                                start()
                            }
                        }
                    }
                    PageTracker.onPageExit()
                }
                10 -> {
                    // this result leaves the screen as it is
                }
                101 -> {
                    // switch accounts
                    AuthManager.instance.signOut()
                    // Login reopens for a fresh result under the signed-out state.
                    openLoginActivity()
                }
                501 -> {
                    // Runs the seeding flow directly, without the name check of the RESULT_OK
                    // branch.
                    startGameFlow()
                    PageTracker.onPageExit()
                }
                else -> {
                    // Any other result, including a cancelled login, closes the screen.
                    finish()
                }
            }

        }
    }

}
