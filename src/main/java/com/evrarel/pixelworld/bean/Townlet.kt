/*
 * Townlet is a Realm-stored drawing with its size, progress units, share rewards and media paths.
 * Fields marked @Ignore are not stored and hold state that arrives at runtime. refresh reloads the
 * stored fields from the cache by uuid. initSnapshotListener watches one Firestore document,
 * updates hasKey, hasUnlocked and rewardIds, and posts an event whenever a flag flips.
 * initWorksSnapshotListener does the same kind of setup for each item in bgData and elementData.
 */
package com.evrarel.pixelworld.bean

import android.util.Log

import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.firebase.FirestoreRepository
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.StorageUtils
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import cache.TownletCacheHolder

import eventbus.AppEventBus

import event.AppEvent

import io.realm.RealmModel
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.io.File

@RealmClass
open class Townlet : RealmModel {
    /**
     * Primary key for the refresh query, the file getters and the Firestore document; those
     * getters and both listener methods throw if it is null.
     */
    @PrimaryKey
    var uuid: String? = null
    var drawPath: String? = null//草图的路径
    var width = 0
    var height = 0
    var createTime: Long = 0
    var expireDate: Long = 0

    @Ignore
    var hasKey = false

    @Ignore
    var rewardIds: List<String> = emptyList()
    /**
     * Stored JSON text; refresh copies these strings but nothing here parses them into bgData or
     * elementData.
     */
    var bgJson = ""
    var worksJson = ""

    @Ignore
    var elementData: List<Work>? = null

    @Ignore
    var bgData: List<DrawWork>? = null
    /**
     * hasComplete compares rightUnit with this, so with the default of 100, a rightUnit of 100 or
     * more counts as complete.
     */
    var totalUnit: Long = 100
    var rightUnit: Long = 0
    var videoRightUnit: Long = -1

    var assets: String? = null

    @Ignore
    var hasUnlocked: Boolean = false

    /**
     * Stops a second listener being added to the same instance; since Realm does not store it,
     * each newly loaded instance starts false.
     */
    @Ignore
    private var hasSnapshotListener = false //存储firebase监听状态
    var hasCompletePlay = false
    var person: Person? = null //绘制的人物
    var hasShared = false
    var shareUrl: String? = null
    var shareRewardBrush = 0
    var shareRewardBucket = 0
    var shareRewardMagicBrush = 0
    var shareRewardWand = 0

    val hasComplete: Boolean
        get() = rightUnit >= totalUnit

    constructor()

    /**
     * Rolls only counts that are still zero, so a reward stays fixed once set; nothing changes
     * after hasShared is true.
     */
    fun getShareReward() {
        if (!hasShared) {
            if (shareRewardBrush == 0) {
                shareRewardBrush = GameProps.randomShareBrush()
            }
            if (shareRewardBucket == 0) {
                shareRewardBucket = GameProps.randomShareBucket()
            }
            if (shareRewardMagicBrush == 0) {
                shareRewardMagicBrush = GameProps.randomShareMagicBrush()
            }
            if (shareRewardWand == 0) {
                shareRewardWand = GameProps.randomShareWand()
            }
        }
    }

    /**
     * Any Gson failure, including malformed JSON, gives null rather than an exception.
     */
    private fun parseDrawTownlets(jsonStr: String): Map<String, Work>? {
        return try {
            Gson().fromJson(
                jsonStr,
                object : TypeToken<Map<String, Work>>() {}.type
            )
        } catch (ignored: Exception) {
            null
        }
    }

    /**
     * Posts this same instance under the "townlet-changed" key.
     */
    fun notifyTownletChanged() {
        AppEventBus.instance.post(
            "townlet-changed",
            TownletChangedEvent(this)
        )
    }

    val tempPicFile: File
        get() = StorageUtils.getTownletTempPicFile(uuid!!)
    val tempPanoramaPicFile: File
        get() = StorageUtils.getTownletTempPanoramaPicFile(uuid!!)
    val tempVideoFile: File
        get() = StorageUtils.getTownletTempVideoFile(uuid!!)
    val tempMergeVideoFile: File
        get() = StorageUtils.getTownletTempMergeVideoFile(uuid!!)

    /**
     * True if either the merged video or the plain temp video is on disk.
     */
    val hasPlayVideo: Boolean
        get() = tempMergeVideoFile.exists() || tempVideoFile.exists()

    fun refresh(findCallback: ((Townlet?) -> Unit)? = null) {
        val town = TownletCacheHolder.instance?.query(Townlet::class.java) {
            it.equalTo(KEY_UUID, uuid)
        }?.firstOrNull()
        if (town == null) {
            return
        }
        width = town.width
        height = town.height
        assets = town.assets
        createTime = town.createTime
        bgJson = town.bgJson
        worksJson = town.worksJson
        totalUnit = town.totalUnit
        rightUnit = town.rightUnit
        person = town.person
        drawPath = town.drawPath
        videoRightUnit = town.videoRightUnit
        hasShared = town.hasShared
        shareRewardBrush = town.shareRewardBrush
        shareRewardBucket = town.shareRewardBucket
        shareRewardMagicBrush = town.shareRewardMagicBrush
        shareRewardWand = town.shareRewardWand
        expireDate = town.expireDate
        shareUrl = town.shareUrl
        hasCompletePlay = town.hasCompletePlay

        findCallback?.invoke(town)
    }

    val drawCacheFile: File
        get() = File(StorageUtils.getUserDrawTownletCacheFolder(), uuid)
    /**
     * Same file name as drawCacheFile, but in the material cache folder.
     */
    val cacheFile: File
        get() = File(StorageUtils.getMaterialCacheFolder(), uuid)

    /**
     * Needs a signed-in user id and a uuid; the registration is handed to AuthManager, which owns
     * its removal.
     */
    fun initSnapshotListener() {
        if (hasSnapshotListener) {
            return
        }
        AuthManager.instance.addListenerRegistration(
            FirestoreRepository.get().mapDocument(
                AuthManager.instance.getCurrentUserId()!!,
                uuid!!
            )
                .addSnapshotListener { value, error ->
                    //接收失败，输出提示信息
                    if (error != null) {
                        Log.e("Townlet", "map listener fail:$error")
                        return@addSnapshotListener
                    }

                    // An error or a missing document leaves the current flags as they are.
                    if (value == null || !value.exists()) {
                        return@addSnapshotListener
                    }

                    // The old values are kept so events fire only on a real change; for example,
                    // isUnlock going from false to true posts MAP_UNLOCK_CHANGED once.
                    val oldHasUnlocked = hasUnlocked
                    val oldHasKey = hasKey
                    Log.e("Townlet", "map $uuid state changed")

                    //map变化，做相应提示
                    hasKey = value.getBoolean("isReceiveKey") ?: false
                    // A missing field counts as false.
                    hasUnlocked = value.getBoolean("isUnlock") ?: false
                    // The list is replaced only when the field exists; otherwise the previous list
                    // stays.
                    value.get("rewardIds")?.let {
                        rewardIds = it as List<String>
                    }

                    if (oldHasUnlocked != hasUnlocked) {
                        AppEventBus.instance.post(
                            "MAP_UNLOCK_CHANGED",
                            TownletUnlockChangedEvent(this@Townlet)
                        )
                    }
                    if (oldHasKey != hasKey) {
                        AppEventBus.instance.post(
                            "MAP_HASKEY_CHANGED",
                            TownletHaskeyChangedEvent(this@Townlet)
                        )
                    }
                })
        hasSnapshotListener = true
    }

    /**
     * The caller owns the returned registrations. Each call adds a new listener for every item,
     * and if both lists are null it returns an empty list.
     */
    fun initWorksSnapshotListener(): List<ListenerRegistration> {
        val result = mutableListOf<ListenerRegistration>()
        bgData?.forEach { result.add(it.initSnapshotListener(this)) }
        elementData?.forEach { work ->
            work.data.forEach { result.add(it.initSnapshotListener(this)) }
        }
        return result
    }

    /**
     * Each event carries the instance whose state changed.
     */
    class TownletHaskeyChangedEvent(val townlet: Townlet) : AppEvent.Event
    class TownletUnlockChangedEvent(val townlet: Townlet) : AppEvent.Event
    class TownletChangedEvent(val townlet: Townlet) : AppEvent.Event

    companion object {
        const val KEY_UUID = "uuid"
        private const val TAG = "Townlet"
    }
}
