/*
 * Lets the user choose a character from a horizontal list, enter a name, and save both to the
 * signed-in user's Firestore document. onCreate inflates the layout, loads the background and
 * logo, and wires the views through showUI. The character list stays without an adapter until a
 * "character-loaded" event arrives; that handler fills the list and builds the adapter. The
 * adapter reports taps back through a callback into selectedImage. Pressing the paint button opens
 * a confirm dialog, whose OK button runs a transaction that either creates the profile or returns
 * the one already stored. Both outcomes end in finishWithUser, and background music starts 300 ms
 * after each resume.
 */
package com.evrarel.pixelworld

import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.ActivityLaunchBinding
import app.bitmap.BitmapManagerProvider
import com.evrarel.pixelworld.base.BaseNoTitleActivity
import com.evrarel.pixelworld.bean.Image
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.firebase.FirestoreRepository
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.music.service.BackgroundMusicTask
import com.evrarel.pixelworld.store.CharacterStore
import com.evrarel.pixelworld.ui.dialog.MessageDialogFragment
import com.evrarel.pixelworld.ui.dialog.alertFragment
import com.evrarel.pixelworld.ui.dialog.createNameInputDialog
import com.evrarel.pixelworld.utils.RI
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.getDoAnalytics
import com.evrarel.pixelworld.utils.toastOne
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.SetOptions
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import context.ContextHelper
import eventbus.AppEventBus
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tracker.PageTracker
import java.util.concurrent.TimeUnit

class ImageActivity: BaseNoTitleActivity() {
    companion object

    private val characterStore = CharacterStore.getInstance()
    /**
     * Flattened character list. Its indexes are the role numbers written to Firestore and used to
     * map a stored role back to an image.
     */
    private val characters = mutableListOf<Image>()

    private lateinit var binding: ActivityLaunchBinding

    /**
     * Cleared in onPause, so a delayed music start from onResume cannot fire after the screen has
     * been paused.
     */
    private val disposables = CompositeDisposable()

    /**
     * Stays null until characters arrive; the paint button does nothing while it is null.
     */
    private var selectedImage: Image? = null

    /**
     * Rebuilds the list from the event, appending each group's boys and then its girls. For
     * example, two groups of two boys and one girl give the order boy, boy, girl, boy, boy, girl
     * at indexes 0 to 5.
     */
    @Subscribe(tags = [Tag("character-loaded")], thread = EventThread.MAIN_THREAD)
    fun characterReloaded(event: CharacterStore.CharacterLoadedEvent) {
        characters.clear()
        event.characters.forEach {
            characters.addAll(it.boys)
            characters.addAll(it.girls)
        }
        // An empty event clears the list but leaves the old adapter and selectedImage in place.
        if (characters.isNotEmpty()) {
            selectedImage = characters[0]
            // Each event creates a new adapter, whose selectedPosition starts at 0 to match
            // selectedImage.
            binding.characterList.adapter = CharacterAdapter(characters) {
                selectedImage = it
            }
            // After 500 ms, position 0 is marked selected again and rebound, so the first item
            // redraws with its animation.
            binding.characterList.postDelayed({
                (binding.characterList.adapter as CharacterAdapter).apply {
                    selectedPosition = 0
                    notifyItemChanged(selectedPosition)
                }
            }, 500)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLaunchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Setting paint flags to 0 turns off bitmap filtering, so the scaled background keeps hard
        // pixel edges. The same step is used for every character image below.
        BitmapManagerProvider.getFromActivity(this).loadResource(R.mipmap.img_bg_startup, {
            val drawable = BitmapDrawable(ContextHelper.getContext(this).resources, it)
            drawable.paint.flags = 0
            binding.bgImage.setImageDrawable(drawable)
        }, null)
        BitmapManagerProvider.getFromActivity(this).loadResourceInto(R.drawable.img_title, binding.ivLogo)

        getDoAnalytics().logEvent("形象页_PV", null).logEventFacebook("character_pv", null)
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        // Disposables are cleared before super, cancelling a music start that is still waiting.
        disposables.clear()
        BackgroundMusicTask.stopMusic(R.raw.person)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The 300 ms delay runs on the main thread. If the screen is paused within that time, the
        // music never starts.
        Single.just(true).delay(300, TimeUnit.MILLISECONDS).subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread()).subscribeBy {
                playBackgroundMusic()
            }.addTo(disposables)
    }

    private fun playBackgroundMusic() {
        BackgroundMusicTask.playMusic(R.raw.person)
    }

    /**
     * A null user skips the update event, but the result is still RESULT_OK and the activity
     * finishes.
     */
    private fun finishWithUser(user: UserInfo?) {
        if (user != null) {
            AppEventBus.EventBusInstance.getInstance().post("ACTION_USER_INFO_UPDATED", UserInfo.UserInfoUpdatedEvent(user))
        }
        setResult(RESULT_OK)
        finish()
    }

    private fun initViews() {
        showUI()
    }

    private fun showUI() {
        val v = View.VISIBLE
        binding.nameText.visibility = v
        binding.btnPaint.visibility = v
        binding.bottomBgView.visibility = v
        binding.numberText.visibility = v
        binding.characterList.visibility = v
        // Opens an input dialog seeded with the current name. The entered text comes back through
        // setInputText, which also triggers the length watcher.
        binding.nameText.setOnClickListener {
            SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
            getDoAnalytics().logEvent("形象页_点输入", null).logEventFacebook("character_import", null)
            val dialog = createNameInputDialog(binding.nameText.text.toString()) {
                setInputText(it)
            }
            dialog.showDialog(supportFragmentManager, "input")
        }
        binding.nameText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Passes the current length and the limit 10 to the counter string. The counter
                // turns red once the length reaches 10 or more.
                binding.numberText.text = getString(R.string.input_length, s?.length ?: 0, 10)
                binding.numberText.setTextColor(ContextCompat.getColor(ContextHelper.getContext(this), if ((s?.length ?: 0) >= 10) R.color.pop_red else R.color.text_black_66666666))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // Called after the watcher is attached, so the counter starts out showing a length of 0.
        binding.nameText.setText("")
        binding.btnPaint.setOnClickListener {
            SoundPoolPlayerUtil.playOld(this, R.raw.sound_color)
            val name = binding.nameText.text.toString()
            // An empty name shows a toast. A missing selection, checked next, returns without any
            // message.
            if (name.isEmpty()) {
                toastOne(getString(R.string.tip_name_short))
                return@setOnClickListener
            }
            if (selectedImage == null) {
                return@setOnClickListener
            }
            getDoAnalytics().logEvent("形象_确认", null).logEventFacebook("character_confirm", null)
            // The alert hands its own fragment to showConfirmDialog, which sets that fragment's
            // buttons.
            val dialog = alertFragment(R.string.tip_confirm_title, R.string.tip_confirm_character) {
                showConfirmDialog(name, this)
            }
            dialog.showDialog(supportFragmentManager, "confirm_fragment")
        }
        // Only the layout manager is set here; the adapter comes later from characterReloaded.
        binding.characterList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        PageTracker.trackCurrentPage()
    }

    private fun setInputText(text: String) {
        binding.nameText.setText(text)
    }

    private fun showConfirmDialog(name: String, alertFragment: MessageDialogFragment) {
        alertFragment.secondButton(ContextHelper.getContext(alertFragment).getString(R.string.ok)) {
            // Reads the adapter's selected position, or 0 if there is no adapter. This position is
            // stored as the role.
            val selected = (binding.characterList.adapter as? CharacterAdapter)?.selectedPosition ?: 0
            // A signed-in user is required; the !! throws if there is none.
            val user = AuthManager.getInstance().currentUser!!
            val userDocument = FirestoreRepository.getInstance().userDocument(user.uid)
            // The loading dialog is dismissed only on the network-failure path; both success paths
            // finish the activity instead.
            runLoading {}
            // Reads the user's document inside the transaction, so the existence check and the
            // write act on the same snapshot.
            FirestoreRepository.getInstance().runTransaction { transaction ->
                val snapshot = transaction.get(userDocument)
                val uName = snapshot.getString("name")
                if (uName != null) {
                    // A profile already exists: abort the transaction and hand it over through the exception
                    val info = UserInfo().also {u->
                        u.name = uName
                        u.role = snapshot.getLong("role")?.toInt() ?: 0
                        // A stored role outside the list gives a null image. For example, role 7
                        // with 6 loaded characters yields null.
                        u.image = if (u.role in 0 until characters.size) characters[u.role] else null
                    }
                    // Throwing here makes the transaction end without the set below. The complete
                    // listener recognises this type and uses the stored profile it carries.
                    throw UserInfoFirestoreException(info)
                }
                val info = UserInfo().also { u ->
                    u.name = name
                    u.role = selected
                    u.image = this@ImageActivity.selectedImage
                }
                // Only role and name are written, and merge keeps any other fields already in the
                // document.
                val profile = mapOf(
                    "role" to info.role,
                    "name" to info.name
                )
                transaction.set(userDocument, profile, SetOptions.merge())
                // The returned info becomes the task result that the success branch reads.
                info
            }.addOnCompleteListener {
                if (it.isSuccessful) {
                    // The first-launch flag is cleared only when a new profile was written, not
                    // when an existing one was found.
                    RI.savePrefs(ContextHelper.getContext(alertFragment), "key.first.launch", false)
                    UserInfo.currUserInfo = it.getResult()
                    finishWithUser(UserInfo.currUserInfo)
                } else {
                    val e = it.exception!!
                    if (e is UserInfoFirestoreException) {
                        UserInfo.currUserInfo = e.userInfo
                        finishWithUser(UserInfo.currUserInfo)
                    } else {
                        Log.e("ImageActivity", "create userinfo fail:${it.exception}")
                        dismissLoadingDialog()
                        this@ImageActivity.toastOne(R.string.network_error)
                    }
                }
            }

            // Logs the 1-based position, so selected 0 is logged as "1". This runs right after the
            // transaction starts, not after it completes.
            alertFragment.getDoAnalytics().logEvent("形象弹窗_确认", alertFragment.getAnalyticsBundle("形象" to (selected + 1).toString(), "昵称" to name)
            ).logEventFacebook("tip_character_confirm", alertFragment.getAnalyticsBundle("character" to (selected + 1).toString(), "name" to name))
        }
        alertFragment.firstButton(ContextHelper.getContext(alertFragment).getString(R.string.not_yet)) {
            alertFragment.getDoAnalytics().logEvent("形象弹窗_取消", null).logEventFacebook("tip_character_cancel", null)
        }
    }

    /**
     * Carries the already-stored profile out of the transaction, using the ALREADY_EXISTS code.
     */
    class UserInfoFirestoreException(val userInfo: UserInfo): FirebaseFirestoreException("userinfo exists",
        FirebaseFirestoreException.Code.ALREADY_EXISTS)

    /**
     * Tracks one selected position shared by all holders. Only the selected row shows the cheer
     * animation and the selection marker; every other row shows its static asset.
     */
    inner class CharacterAdapter(data: List<Image>, private val onItemSelected: ((image: Image) -> Unit)?):
        RecyclerView.Adapter<CharacterAdapter.CharacterViewHolder>() {
        private var items: List<Image> = data

        var selectedPosition: Int = 0

        inner class CharacterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val characterView = itemView.findViewById<ImageView>(R.id.ivCharacter)
            private val selectedView = itemView.findViewById<ImageView>(R.id.ivSelected)
            /**
             * Stays -1 until bindItem first runs; click handling compares it with
             * selectedPosition.
             */
            private var boundPosition: Int = -1

            init {
                itemView.setOnClickListener {
                    SoundPoolPlayerUtil.playOld(this@ImageActivity, R.raw.sound_color)
                    // Tapping the item that is already selected plays the sound and does nothing
                    // else.
                    if (selectedPosition == boundPosition) return@setOnClickListener
                    // Rebinds the old position as static before moving the selection. For example,
                    // moving from 0 to 2 notifies 0, sets 2, then notifies 2 so that row animates.
                    notifyItemChanged(selectedPosition)
                    selectedPosition = boundPosition
                    // The tag is the Image that bindItem stored on this row.
                    onItemSelected?.invoke(it.tag as Image)

                    this.getDoAnalytics().logEvent("形象_选择", getAnalyticsBundle("形象" to (selectedPosition + 1).toString()))
                        .logEventFacebook("character_select", getAnalyticsBundle("character" to (selectedPosition + 1).toString()))
                    notifyItemChanged(selectedPosition)
                }
            }

            private fun startAnimation(ad: AnimationDrawable) {
                ad.start()
            }

            /**
             * For the selected row with at least three cheer assets, builds a looping animation
             * from frames 1, 2, 3, 2 at 200 ms each, an 800 ms cycle. Frames that fail to load are
             * left out. With fewer than three cheers the row keeps whatever drawable it had
             * before.
             */
            fun bindItem(position: Int, item: Image) {
                itemView.tag = item
                if (selectedPosition == position) {
                    selectedView.visibility = View.VISIBLE
                    item.cheers.orEmpty().apply {
                        if (this.size >= 3) {
                            val bitmap1 = BitmapManagerProvider.getFromActivity(this@ImageActivity).loadAssetSync(this[0])?.run { val c = BitmapDrawable(ContextHelper.getContext(this@CharacterViewHolder).resources, this); c.paint.flags = 0; c }
                            val bitmap2 = BitmapManagerProvider.getFromActivity(this@ImageActivity).loadAssetSync(this[1])?.run { val c = BitmapDrawable(ContextHelper.getContext(this@CharacterViewHolder).resources, this); c.paint.flags = 0; c }
                            val bitmap3 = BitmapManagerProvider.getFromActivity(this@ImageActivity).loadAssetSync(this[2])?.run { val c = BitmapDrawable(ContextHelper.getContext(this@CharacterViewHolder).resources, this); c.paint.flags = 0; c }

                            val ad = AnimationDrawable()
                            if (bitmap1 != null)
                                ad.addFrame(bitmap1, 200)
                            if (bitmap2 != null)
                                ad.addFrame(bitmap2, 200)
                            if (bitmap3 != null)
                                ad.addFrame(bitmap3, 200)
                            if (bitmap2 != null)
                                ad.addFrame(bitmap2, 200)
                            ad.isOneShot = false
                            // The animation is started 300 ms after it is set on the view.
                            characterView.postDelayed({
                                startAnimation(ad)
                            }, 300)
                            characterView.setImageDrawable(ad)
                        }
                    }
                } else {
                    // If assets is null or fails to load, the previous image stays in place.
                    item.assets?.apply {
                        val bitmap = BitmapManagerProvider.getFromActivity(this@ImageActivity).loadAssetSync(this)
                        if (bitmap != null) {
                            characterView.setImageBitmap(bitmap)
                            if (characterView.drawable is BitmapDrawable)
                                (characterView.drawable as BitmapDrawable).paint.flags = 0
                        }
                    }
                    selectedView.visibility = View.GONE
                }
                // Recorded last, so clicks compare against the position this holder currently
                // shows.
                boundPosition = position
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CharacterViewHolder {
            val itemView = LayoutInflater.from(this@ImageActivity)
                .inflate(R.layout.item_character, parent, false)
            return CharacterViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: CharacterViewHolder, position: Int) {
            holder.bindItem(position, items[position])
        }
    }
}
