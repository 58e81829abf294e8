/*
 * Models one drawable work element of a townlet as a Realm record, mixing stored progress and
 * reward columns with runtime-only flags that are filled from a Firestore document. saveDB writes
 * the stored columns and refresh copies them back onto this instance, while the drawing trail
 * lives in a separate DrawWorkPath row keyed by the same uuid. initSnapshotListener keeps the
 * sharing and reward flags in step with the server and queues a DrawPathTaskManager task when the
 * server reports more drawn steps than the local count. markNetShared and claimNetReward talk to
 * Firestore and a cloud function and report back through callbacks, and the notify methods post
 * change events on the app event bus. The companion packs ColorPath lists into flat byte arrays of
 * 8-byte records and unpacks them again.
 */
package com.evrarel.pixelworld.bean

import android.text.TextUtils
import android.util.Log
import app.draw.DrawPathTaskManager
import com.evrarel.pixelworld.color.data.ColorPath
import com.evrarel.pixelworld.color.data.toLong
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.firebase.FirestoreRepository
import com.evrarel.pixelworld.firebase.FunctionsClient
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.StorageUtils
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctionsException
import cache.TownletCacheHolder
import event.AppEvent
import io.reactivex.disposables.Disposable
import io.realm.RealmModel
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.File
import java.util.Random
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import eventbus.AppEventBus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

@RealmClass
open class DrawWork : RealmModel, Cloneable {

    /**
     * Primary key for both this row and its DrawWorkPath row, the only field used by equals and
     * hashCode, and the source that params splits apart.
     */
    @PrimaryKey
    var uuid: String? = null

    var drawCompleted: Boolean = false // 画作是否结束
    var drawUpdateDate: Long = 0       // 画作最后更新的时间戳

    var shareUrl: String? = null

    var shareRewardBrush = 0
    var shareRewardBucket = 0
    var shareRewardWand = 0
    var shareRewardMagicBrush: Int = 0

    // 在本地已画完的数量
    var localDrawedCount: Int = 0

    @Ignore
    var hasShared: Boolean = false

    var level: Float = 0F

    /**
     * isRepeat treats any non-empty value other than "0" as repeating, so "1" and "x" both count.
     */
    var repeat: String = ""

    var mapx: Int = 0
    var mapy: Int = 0

    var speed: Int = 0

    var completedRewardBrush: Int = 0
    var completedRewardBucket: Int = 0
    var completedRewardMagicBrush = 0
    var completedRewardWand = 0

    /**
     * rightUnit is the drawn part of totalUnit; with the default 100 the two read as a percentage.
     */
    var totalUnit: Long = 100         // 总的绘制进度
    var rightUnit: Long = 0           // 已绘制过的进度

    var clickable: Boolean = true
    /**
     * isNPC is derived only from whether this is non-null.
     */
    var gift: Gift? = null             // 不为空时是npc

    var expireDate: Long = 0
    var startTime: Long = 0
    var completeTime: Long = 0

    @Ignore
    var netDrawedCount: Int = -1

    @Ignore
    var hasCompletedReward: Boolean? = null

    @Ignore
    var hasNpcReward: Boolean = false
    @Ignore
    var isRewardElement: Boolean = false

    @Ignore
    var assets: String? = null

    // 15%的概率
    private val chance: Boolean
        get() {
            // nextInt(100) yields 0..99 and the range 0..14 holds 15 of those values, giving the
            // 15% chance noted above.
            var roll = Random().nextInt(100)
            return roll in 0..14
        }

    override fun equals(other: Any?): Boolean {
        // Two instances with the same uuid are equal even if their progress differs, and two works
        // with null uuids are equal to each other.
        return other is DrawWork && other.uuid == uuid
    }

    override fun hashCode(): Int {
        // On a nullable String this is Kotlin's Any?.hashCode, which gives 0 for null, so it stays
        // consistent with equals.
        return uuid.hashCode() * 31
    }

    /**
     * Object.clone gives a shallow copy, so gift and other references are shared with the source;
     * the fresh DrawWork is returned only if cloning throws.
     */
    public override fun clone(): Any {
        var copy: DrawWork = DrawWork()
        try {
            copy = super.clone() as DrawWork
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
        }

        return copy
    }

    fun hasShowNpcGift(): Boolean {
        return hasCompletedReward == false
    }

    val isRepeat: Boolean
        get() {
            if (!repeat.isNullOrEmpty()) {
                return !repeat.equals("0")
            }
            return false
        }

    /**
     * Widens workWidth toward townletWidth by speed percent, e.g. workWidth 100, townletWidth 500,
     * speed 25 gives (500-100)*25/100+100 = 200. A speed of 0 returns workWidth, and speeds over
     * 100 are clamped to townletWidth.
     */
    fun getAllWidth(workWidth: Float, townletWidth: Float): Float {
        var allWidth = workWidth
        if (speed != 0) {
            allWidth = (townletWidth - allWidth) * speed / 100.0f + allWidth
            if (allWidth > townletWidth) {
                allWidth = townletWidth
            }
        }
        return allWidth
    }

    fun notifyDrawChangedBg() {
        AppEventBus.instance.post("draw-workimg-changed-bg", DrawWorkChangedBgEvent(this))
    }
    fun notifyDrawChanged() {
        AppEventBus.instance.post("draw-workimg-changed", DrawWorkChangedEvent(this))
    }

    fun notifyDrawCompleted() {
        AppEventBus.instance.post("draw-workimg-completed", DrawWorkCompletedEvent(this))
    }

    /**
     * This overload posts a townlet-level event under its own tag rather than one about this work.
     */
    fun notifyDrawChanged(drawTownlet: DrawTownlet) {
        AppEventBus.instance.post("draw-work-changed", DrawChangedEvent(drawTownlet))
    }
    fun notifyDrawNpc() {
        AppEventBus.instance.post("DRAW_WORKING_NPC", DrawWorkNpcEvent(this))
    }
    fun notifyDrawShowReward() {
        AppEventBus.instance.post("DRAW_WORKING_SHOW_REWARD", DrawWorkShowRewardEvent(this))
    }

    /**
     * Asks the reward cloud function for this element in the given townlet; uuid must be set or
     * the !! throws before the call. An ALREADY_EXISTS failure also posts
     * HasCompletedRewardChangedEvent before the error reaches next, and success reports null.
     */
    fun claimNetReward(mapUuid: String, next: (Exception?) -> Unit) {
        val data = this
        FunctionsClient.get().getRewardPropsFunction()
            .call(mapOf("townletUid" to mapUuid, "elementUid" to uuid!!))
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    val e = task.exception!!
                    val code = (e as? FirebaseFunctionsException)?.code

                    if (code == FirebaseFunctionsException.Code.ALREADY_EXISTS) {
                        AppEventBus.instance.post("draw-workimg-rewardchange", HasCompletedRewardChangedEvent(data))
                    }

                    next.invoke(task.exception!!)
                }
                else {
                    next.invoke(null)
                }
            }
    }

    /**
     * Marks the element as shared in a Firestore transaction and reports through next: 1 when this
     * call wrote isShare, 2 when the server already had it, 99 when the transaction failed or took
     * over 15 seconds. The returned Disposable lets the caller cancel the wait.
     */
    fun markNetShared(mapUuid: String, next: (Int) -> Unit): Disposable {
        var returnCode = -1

        val beforeHasShared = hasShared
        val data = this
        return Observable.create<Unit> { emitter ->
            val docRef = FirestoreRepository.instance.elementDocument(AuthManager.instance.currentUserId!!, mapUuid, uuid!!)
            FirestoreRepository.instance.runTransaction { transaction ->
                returnCode = -1
                val snapshot = transaction.get(docRef)
                val sharedOnServer = snapshot.getBoolean("isShare") ?: false
                // The local flag is set from the server value inside the transaction, so the
                // completion branch can tell an existing share from a new one.
                data.hasShared = sharedOnServer
                if (!sharedOnServer) {
                    returnCode = 1
                    data.hasShared = true
                    transaction.set(docRef, mapOf("isShare" to true), SetOptions.merge())
                }
            }
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    emitter.onComplete()
                } else {
                    // Nothing was saved, so the work keeps the flag it had.
                    data.hasShared = beforeHasShared
                    emitter.tryOnError(task.exception!!)
                }
            }
        }.timeout(15, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(
            {},
            {
                // timeout, or the transaction failed
                Log.e(TAG, "transaction timeout")
                // Both a failed transaction and the timeout end here, and next receives 99
                // whatever the server state.
                returnCode = 99
                next.invoke(returnCode)
            },
            {
                // When the transaction found the flag already true, hasShared is true and both
                // branches give 2, whether or not the work was marked shared before the call.
                if (returnCode != 1) {
                    if (!beforeHasShared && hasShared) {
                        // 有变, 之前是否分享过 false->true,
                        returnCode = 2
                    }
                    else if (beforeHasShared && hasShared) {
                        returnCode = 2
                    }
                }
    
                next.invoke(returnCode)
            })
    }

    fun refresh (findCallback: ((DrawWork) -> Unit)? = null) {
        TownletCacheHolder.instance?.let { db ->
            db.query(DrawWork::class.java) {
                it.equalTo("uuid", uuid)
            }?.firstOrNull()?.also {item ->
                drawCompleted = item.drawCompleted
                drawUpdateDate = item.drawUpdateDate

                shareRewardBrush = item.shareRewardBrush
                shareRewardBucket = item.shareRewardBucket
                shareRewardWand = item.shareRewardWand
                shareRewardMagicBrush = item.shareRewardMagicBrush

                localDrawedCount = item.localDrawedCount

                repeat = item.repeat
                clickable = item.clickable
                level = item.level
                mapx = item.mapx
                mapy = item.mapy

                speed = item.speed

                completedRewardBrush = item.completedRewardBrush
                completedRewardBucket = item.completedRewardBucket
                completedRewardMagicBrush = item.completedRewardMagicBrush
                completedRewardWand = item.completedRewardWand

                totalUnit = item.totalUnit
                rightUnit = item.rightUnit

                gift = item.gift

                expireDate = item.expireDate
                shareUrl = item.shareUrl

                startTime = item.startTime
                completeTime = item.completeTime

                findCallback?.invoke(item)
            }
        }
    }

    /**
     * The caller must keep the returned registration to stop listening. On a listener error the
     * message is logged and the snapshot, then null, is skipped.
     */
    fun initSnapshotListener(townlet: Townlet): ListenerRegistration {
        val data = this
        return FirestoreRepository.instance.elementDocument(AuthManager.instance.currentUserId!!, townlet.uuid!!, uuid!!)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.e("", "work ${data.uuid!!} listener fail:$e")
                }

                // The townlet's rewardIds list is checked first; the server's isAwardElement can
                // only turn the flag on, never off.
                data.isRewardElement = townlet.rewardIds.contains(data.uuid!!)

                if (snapshot != null && snapshot.exists()) {
                    // Captured before the update so the NPC event fires only on a change; on the
                    // first snapshot null differs from any server value, so an NPC work always
                    // posts once.
                    val beforeHasCompletedReward = hasCompletedReward

                    data.hasShared = snapshot.getBoolean("isShare") ?: false
                    data.isRewardElement = if (!data.isRewardElement) {
                        snapshot.getBoolean("isAwardElement") ?: false
                    } else { true }
                    data.hasCompletedReward = snapshot.getBoolean("wasBeAwarded") ?: false
                    data.netDrawedCount = snapshot.getLong("drawedCount")?.toInt() ?: 0

                    Log.e("", "localcount:${data.localDrawedCount}    netcount:${data.netDrawedCount}")
                    if (data.localDrawedCount < data.netDrawedCount) {
                        Log.e("", "goto TaskManager:${data.uuid}")
                        DrawPathTaskManager.instance.addTask(townlet.uuid!!, data)
                    }

                    // Posted on every snapshot while the work is complete and a reward element,
                    // not only when one of those first becomes true.
                    if (data.drawCompleted && data.isRewardElement) {
                        // 显示领取奖励的提示
                        data.notifyDrawShowReward()
                    }

                    if (beforeHasCompletedReward != data.hasCompletedReward && data.isNPC) {
                        data.notifyDrawNpc()
                    }
                }
            }
    }

    fun saveDB () {
       TownletCacheHolder.instance?.insertOrUpdate(this)
    }
    /**
     * Writes the trail to a DrawWorkPath row keyed by this uuid in the local cache only; nothing
     * is sent to the network here.
     */
    fun uploadDrawPath (byteArray: ByteArray? ) {
        TownletCacheHolder.instance?.let { db ->
            val path = DrawWorkPath().apply {
                uuid = this@DrawWork.uuid
                drawPath = byteArray
            }
            db.insertOrUpdate(path)
        }
    }
    /**
     * Null when there is no cache holder or no stored trail for this uuid.
     */
    val drawPath: ByteArray?
        get() {
            val result = TownletCacheHolder.instance?.query(DrawWorkPath::class.java) {
                it.equalTo("uuid", uuid)
            }?.firstOrNull()

            return result?.drawPath
        }

    @Ignore
    var isNPC: Boolean = false
        get() {
            return gift != null
        }

    @Ignore
    var workWidth: Int = 0
    /**
     * uuid split on "_": index 1 feeds levelNum, 2 mapxNum, 3 mapyNum, 4 clickableNum and 5
     * repeatNum. For "a_3_10_20_1_1" these give 3, 10, 20, true and "x".
     */
    @Ignore
    var params: List<String>? = null
        get() {
            return uuid?.split("_")
        }
    @Ignore
    var height: Int = 0
    @Ignore
    var width: Int = 0
    @Ignore
    var hasDrawCache: Boolean = false
        get() {
            return drawCacheFile.exists()
        }
    @Ignore
    var repeatWidth: Int = 0
    @Ignore
    var repeatPWidth: Int = 0
    @Ignore
    var npcDrawWork: DrawWork? = null

    val levelNum: Int
        get() {
            val segment = params?.let { if (it.size > 1) it[1] else null }
            if (!TextUtils.isEmpty(segment)) {
                // A segment that is present but not numeric makes toInt throw
                // NumberFormatException; a missing or empty one gives 0.
                return  segment!!.toInt()
            }

            return 0
        }
    val mapxNum: Int
        get() {
            val segment = params?.let { if (it.size > 2) it[2] else null }
            if (!TextUtils.isEmpty(segment)) {
                return  segment!!.toInt()
            }

            return 0
        }
    val mapyNum: Int
        get() {
            val segment = params?.let { if (it.size > 3) it[3] else null }
            if (!TextUtils.isEmpty(segment)) {
                return  segment!!.toInt()
            }

            return 0
        }
    val clickableNum: Boolean
        get() {
            val segment = params?.let { if (it.size > 4) it[4] else null }
            return ("1" == segment)
        }
    val repeatNum: String
        get() {
            val segment = params?.let { if (it.size > 5) it[5] else null }
            // Only a segment of exactly "1" maps to "x"; any other value or a missing segment
            // gives "".
            return ("1" == segment).let { if (it) "x" else "" }
        }

    /**
     * hasDrawCache is true exactly when this file exists in the user draw cache folder.
     */
    val drawCacheFile: File
        get() {
            return File(StorageUtils.getUserDrawCacheFolder(), uuid)
        }

    val cacheFile: File
        get() {
            return File(StorageUtils.getMaterialCacheFolder(), uuid)
        }

    /**
     * Does nothing unless isRewardElement is set. The random counts pass through
     * GameProps.allRepayRemainOne for each prop that GameProps reports as owed, and fields that
     * are already non-zero keep their values, so a second call does not re-roll.
     */
    fun getCompletedReward (){
        if (!isRewardElement) {
            return
        }

        var magicBrushCount = GameProps.randomCompletedMagicBrush()
        var wandCount = GameProps.randomCompletedWand()

        val magicBrushOwed = GameProps.isRepay("brush")
        val wandOwed = GameProps.isRepay("stick")
        if (magicBrushOwed || wandOwed) {
            if (magicBrushOwed && wandOwed) {
                magicBrushCount = GameProps.allRepayRemainOne("brush", magicBrushCount)
                wandCount = GameProps.allRepayRemainOne("stick", wandCount)
            } else if (magicBrushOwed) {
                magicBrushCount = GameProps.allRepayRemainOne("brush", magicBrushCount)
            } else if (wandOwed) {
                wandCount = GameProps.allRepayRemainOne("stick", wandCount)
            }
        }

        if (this.completedRewardMagicBrush == 0) {
            this.completedRewardMagicBrush = magicBrushCount
        }
        if (this.completedRewardWand == 0) {
            this.completedRewardWand = wandCount
        }
    }

    /**
     * Brush and bucket counts are always rolled while still zero. With the 15% chance, a coin flip
     * picks either the magic brush or the wand, and that one goes through allRepay instead of
     * allRepayRemainOne.
     */
    fun getNPCReward () {
        if (this.completedRewardBrush == 0) {
            var brushCount = GameProps.randomNPCBrush()
            brushCount = GameProps.allRepayRemainOne("gun", brushCount)

            this.completedRewardBrush = brushCount
        }

        if (this.completedRewardBucket == 0) {
            var bucketCount = GameProps.randomNPCBucket()
            bucketCount = GameProps.allRepayRemainOne("bucket", bucketCount)

            this.completedRewardBucket = bucketCount
        }

        // 是否有画笔或者magical stick
        var extraProp = chance
        // chance rolls a new number on each read, so it is read once here and the result kept.
        if (extraProp) {

            val magicBrushNotWand = Random().nextBoolean()
            if (magicBrushNotWand) {
                if (this.completedRewardMagicBrush == 0) {
                    var magicBrushCount = GameProps.randomNPCMagicBrush()
                    magicBrushCount = GameProps.allRepay("brush", magicBrushCount)

                    this.completedRewardMagicBrush = magicBrushCount
                }
            }
            else {
                if (this.completedRewardWand == 0) {
                    var wandCount = GameProps.randomNPCWand()
                    wandCount = GameProps.allRepay("stick", wandCount)

                    this.completedRewardWand = wandCount
                }
            }
        }

    }


    companion object {
        private const val TAG: String = ""

        const val KEY_UUID = "uuid"
        const val NPC_UUID = "funNpc+"

        /**
         * Concatenates each path's bytes in list order; an empty list gives null, not an empty
         * array.
         */
        fun convertPathsToTrailStr(paths: List<ColorPath>): ByteArray? {
            if (paths.isEmpty()) {
                return null
            }

            val bytes: MutableList<Byte> = ArrayList()
            paths.forEach { item ->
                val writeItem = item.toByteArray()
                bytes.addAll(writeItem.toList())
            }

            return bytes.toByteArray()
        }

        /**
         * Reads the array as consecutive 8-byte records, each turned into a Long and then a
         * ColorPath, so a 16-byte array yields two paths in their stored order.
         */
        fun getColorPathsFromTrailStr(byteArray: ByteArray): ArrayList<ColorPath> {
            val paths: ArrayList<ColorPath> = ArrayList()
            var k = 0
            while (k < byteArray.size - 1) {
                val record = byteArrayOf(
                    byteArray[k], byteArray[k + 1], byteArray[k + 2], byteArray[k + 3],
                    byteArray[k + 4], byteArray[k + 5], byteArray[k + 6], byteArray[k + 7]
                )
                val long = record.toLong()

                val path = ColorPath(long)
                paths.add(path)

                k += 8
            }
            return paths
        }

        // ByteArray与Blob互转
        fun convertByteArrayToBlob(byteArray: ByteArray): Blob {
            return Blob.fromBytes(byteArray)
        }

        // Blob转ByteArray
        fun convertBlobToByteArray(blob: Blob): ByteArray {
            return blob.toBytes()
        }

        /**
         * Returns null for a null list, an empty list or a null first element. Otherwise each
         * ColorPaint becomes one JSON object in the array, and any exception while building it is
         * printed and gives null.
         */
        fun colorPoolToStr(colorPool: ArrayList<ColorPaint>?): String? {
            if (colorPool == null || colorPool.firstOrNull() == null) {
                return null
            }

            try {
                val jsonArray = JSONArray()
                colorPool.forEach {
                    jsonArray.put(it.toJsonObject())
                }
                return jsonArray.toString()
            }
            catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }
    }

    /**
     * Every event holds the same DrawWork instance rather than a copy, so receivers see any later
     * changes to it.
     */
    class DrawWorkChangedBgEvent(val drawWork: DrawWork): AppEvent.Event

    class DrawWorkChangedEvent(val drawWork: DrawWork): AppEvent.Event

    class DrawWorkCompletedEvent(val drawWork: DrawWork): AppEvent.Event

    class DrawWorkNpcEvent(val drawWork: DrawWork): AppEvent.Event

    class DrawWorkShowRewardEvent(val drawWork: DrawWork): AppEvent.Event

    class HasCompletedRewardChangedEvent(val drawWork: DrawWork): AppEvent.Event

    class DrawChangedEvent(val drawTownlet: DrawTownlet): AppEvent.Event
}
