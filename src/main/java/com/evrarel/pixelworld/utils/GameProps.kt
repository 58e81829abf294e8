/*
 * Keeps the player's counts of brush, bucket, wand, magic brush and key props in fields of a
 * single shared object, and rolls the random amounts given for challenges, shares, completed
 * pictures and NPCs. startSnapshotListener must run first for a user: it listens to that user's
 * props document, fills the counts and the "Real" fields, and sets the change-log collection that
 * consumeProp, rewardProp and repayProp append to. The addOrSubtract methods change a count
 * locally, can log the change, then call notifyGamePropsChanged, which passes the counts to RI
 * under uid-prefixed keys and posts a GamePropsChangeEvent. allRepay and allRepayRemainOne split
 * an incoming amount between a negative Real value and what the player keeps.
 */
package com.evrarel.pixelworld.utils

import android.util.Log
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.firebase.FirestoreRepository
import com.google.firebase.firestore.CollectionReference
import io.reactivex.disposables.Disposable
import java.util.Random
import java.util.concurrent.TimeUnit
import eventbus.AppEventBus
import event.AppEvent
import helper.ContextHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

object GameProps {

    private const val TAG = "GameProps"
    const val PROP_CACHE = "prop_cache"
    /**
     * These four strings are used as field names in the props document, as suffixes of the RI
     * cache keys and as the "prop" value of change-log entries, so changing one changes all three.
     */
    const val PROP_BRUSH_TYPE = "gun"
    const val PROP_WAND_TYPE = "stick"
    const val PROP_BUCKET_TYPE = "bucket"
    const val PROP_MAGIC_BRUSH_TYPE = "brush"

    /**
     * Key for the flag set in notifyGamePropsChanged; it has no uid prefix, so once any user's
     * counts are passed to RI it reads true for every user.
     */
    const val PROP_HAS_CACHE = "prop_has_cache"

    class GamePropsChangeEvent: AppEvent.Event


    const val REWARD_PROP_FROM_AD = 1
    const val REWARD_PROP_FROM_BUY = 2
    const val REWARD_PROP_FROM_SHARE = 3
    const val REWARD_PROP_FROM_NPC = 4
    const val REWARD_PROP_FROM_RANDOM = 5


    const val ADVERT_VIDEO_REWARD_BRUSH_COUNT = 2
    const val ADVERT_VIDEO_REWARD_BUCKET_COUNT = 1
    const val ADVERT_VIDEO_REWARD_WAND_COUNT = 1
    const val ADVERT_VIDEO_REWARD_MAGIC_BRUSH_COUNT = 1

    const val MIN_UNLOCKED = 50F
    const val MAX_REWARD_WORD = 10

    /**
     * Shown counts, set from the snapshot or from the RI cache values, then moved locally by the
     * addOrSubtract methods; none of these four is clamped at zero.
     */
    var brushCount: Int = 0
    var bucketCount: Int = 0
    var wandCount: Int = 0
    var magicBrushCount: Int = 0

    var keyCount: Int = 0

    /**
     * Read only from the "<type>Real" fields of each snapshot and never changed locally, so
     * repeated repay calls before the next snapshot see the same value; a value below zero is what
     * isRepay, allRepay and allRepayRemainOne treat as an amount to repay.
     */
    var brushReal: Int = 0
    var bucketReal: Int = 0
    var wandReal: Int = 0
    var magicBrushReal: Int = 0

    /**
     * Pending delayed notification from the snapshot listener; at most one is kept, and a newer
     * increase disposes it and restarts the delay.
     */
    private var mChangedDisposable: Disposable? = null

    /**
     * Null until startSnapshotListener runs, and until then the ?.add calls in consumeProp,
     * repayProp and rewardProp write nothing.
     */
    private var changeLogCollectionReference: CollectionReference? = null


    /**
     * Each intArrayOf pair below is an inclusive [min, max] range read by the matching random
     * function; CHALLENGE_1_BRUSH_REWARD is a fixed amount.
     */
    val CHALLENGE_1_BRUSH_REWARD = 2
    val CHALLENGE_1_BUCKET_REWARD = intArrayOf(3, 5)

    val CHALLENGE_2_BRUSH_REWARD = intArrayOf(5, 10)
    val CHALLENGE_2_BUCKET_REWARD = intArrayOf(5, 10)

    val CHALLENGE_REWARD_MULTI = intArrayOf(2, 5)

    val SHARE_BRUSH_REWARD = intArrayOf(1, 3)
    val SHARE_BUCKET_REWARD = intArrayOf(1, 3)

    val SHARE_WAND_REWARD = intArrayOf(1, 1)
    val SHARE_MAGICBRUSH_REWARD = intArrayOf(1, 1)

    val COMPLETED_BRUSH_REWARD = intArrayOf(5, 10)
    val COMPLETED_BUCKET_REWARD = intArrayOf(5, 10)

    val COMPLETED_WAND_REWARD = intArrayOf(1, 3)
    val COMPLETED_MAGICBRUSH_REWARD = intArrayOf(1, 2)


    val NPC_BRUSH_REWARD = intArrayOf(3, 5)
    val NPC_BUCKET_REWARD = intArrayOf(2, 4)

    val NPC_WAND_REWARD = intArrayOf(1, 2)
    val NPC_MAGICBRUSH_REWARD = intArrayOf(1, 1)

    val SHARE_MAGIC_REWARD = intArrayOf(1, 2)

    /**
     * Unknown types map to 0 and so return false; only a Real value below zero returns true.
     */
    fun isRepay(type: String): Boolean {
        val count = when (type) {
            PROP_BRUSH_TYPE -> { brushReal }
            PROP_BUCKET_TYPE -> { bucketReal }
            PROP_MAGIC_BRUSH_TYPE -> { magicBrushReal }
            PROP_WAND_TYPE -> { wandReal }
            else -> 0
        }

        return count < 0
    }

    /**
     * Returns the part of count left after covering the debt in the Real field. Example: count 5,
     * brushReal -3: 5 + (-3) = 2 > 0, so 3 is repaid and 2 is returned; count 2, brushReal -3: the
     * sum is not positive, so all 2 are repaid and 0 is returned. With isRepay false the same
     * split is computed but no repay entry is logged.
     */
    fun allRepay(type: String, count: Int, isRepay: Boolean = true): Int {
        // Zero or negative amounts come back unchanged, with nothing repaid.
        if (count <= 0) return count

        val beforCount = when (type) {
            PROP_BRUSH_TYPE -> { brushReal }
            PROP_BUCKET_TYPE -> { bucketReal }
            PROP_MAGIC_BRUSH_TYPE -> { magicBrushReal }
            PROP_WAND_TYPE -> { wandReal }
            else -> 0
        }

        var use = count
        if (beforCount < 0) {
            use = if (count + beforCount > 0) {
                Math.abs(beforCount)
            } else {
                count
            }

            if (isRepay) {
                onRepayProps(type, use)
            }

            use = count - use
        }
        return use
    }

    /**
     * Like allRepay, but when the debt is at least count it repays count - 1 and returns 1, so the
     * player keeps one. Example: count 4, wandReal -6: 4 - 6 is not positive, so 3 is repaid and 1
     * is returned. With count 1, 0 is passed on and onRepayProps ignores it.
     */
    fun allRepayRemainOne(type: String, count: Int, isRepay: Boolean = true): Int {
        if (count <= 0) return count

        val beforCount = when (type) {
            PROP_BRUSH_TYPE -> { brushReal }
            PROP_BUCKET_TYPE -> { bucketReal }
            PROP_MAGIC_BRUSH_TYPE -> { magicBrushReal }
            PROP_WAND_TYPE -> { wandReal }
            else -> 0
        }

        var use = count
        if (beforCount < 0) {
            use = if (count + beforCount > 0) {
                Math.abs(beforCount)
            } else {
                count - 1
            }

            if (isRepay) {
                onRepayProps(type, use)
            }

            use = count - use
        }
        return use
    }

    /**
     * Challenge 1 gives the fixed amount; every other challenge number uses the CHALLENGE_2 range.
     */
    fun randomChallengeBrush(challenge: Int): Int {
        return if(challenge == 1) {
            CHALLENGE_1_BRUSH_REWARD
        } else  {
            // Math.random() is in [0, 1), so times (max - min + 1) truncated by toInt gives
            // 0..max-min; for [5, 10] that is 0..5, plus 5 gives 5..10 inclusive, and 11 cannot
            // occur.
            Math.random().times(CHALLENGE_2_BRUSH_REWARD[1] - CHALLENGE_2_BRUSH_REWARD[0] + 1).toInt()  + CHALLENGE_2_BRUSH_REWARD[0]
        }
    }

    fun randomChallengeBucket(challenge: Int): Int {
        return if(challenge == 1)
            Math.random().times(CHALLENGE_1_BUCKET_REWARD[1] - CHALLENGE_1_BUCKET_REWARD[0] + 1).toInt()  + CHALLENGE_1_BUCKET_REWARD[0]
        else
            Math.random().times(CHALLENGE_2_BUCKET_REWARD[1] - CHALLENGE_2_BUCKET_REWARD[0] + 1).toInt()  + CHALLENGE_2_BUCKET_REWARD[0]
    }

    fun randomChallengeMulti(): Int  {
        return Math.random().times(CHALLENGE_REWARD_MULTI[1] - CHALLENGE_REWARD_MULTI[0] + 1).toInt() + CHALLENGE_REWARD_MULTI[0]
    }

    fun randomCompletedBrush(): Int {
        return Math.random().times(COMPLETED_BRUSH_REWARD[1] - COMPLETED_BRUSH_REWARD[0] + 1).toInt()  + COMPLETED_BRUSH_REWARD[0]

    }

    fun randomCompletedWand(): Int {
        return Math.random().times(COMPLETED_WAND_REWARD[1] - COMPLETED_WAND_REWARD[0] + 1).toInt()  + COMPLETED_WAND_REWARD[0]
    }

    fun randomCompletedBucket():Int {
            return Math.random().times(COMPLETED_BUCKET_REWARD[1] - COMPLETED_BUCKET_REWARD[0] + 1).toInt()  + COMPLETED_BUCKET_REWARD[0]
    }

    fun randomCompletedMagicBrush():Int {
        return Math.random().times(COMPLETED_MAGICBRUSH_REWARD[1] - COMPLETED_MAGICBRUSH_REWARD[0] + 1).toInt()  + COMPLETED_MAGICBRUSH_REWARD[0]
    }

    fun randomShareBrush():Int {
        return Math.random().times(SHARE_BRUSH_REWARD[1] - SHARE_BRUSH_REWARD[0] + 1).toInt()  + SHARE_BRUSH_REWARD[0]
    }

    fun randomShareBucket(): Int  {
        return Math.random().times(SHARE_BUCKET_REWARD[1] - SHARE_BUCKET_REWARD[0] + 1).toInt() + SHARE_BUCKET_REWARD[0]
    }

    fun randomShareWand(): Int  {
        return Math.random().times(SHARE_WAND_REWARD[1] - SHARE_WAND_REWARD[0] + 1).toInt() + SHARE_WAND_REWARD[0]
    }

    fun randomShareMagicBrush(): Int  {
        return Math.random().times(SHARE_MAGICBRUSH_REWARD[1] - SHARE_MAGICBRUSH_REWARD[0] + 1).toInt() + SHARE_MAGICBRUSH_REWARD[0]
    }

    fun randomShareMagic() {
        Math.random().times(SHARE_MAGIC_REWARD.size).toInt()
    }

    fun randomNPCBrush(): Int {
        return Math.random().times(NPC_BRUSH_REWARD[1] - NPC_BRUSH_REWARD[0] + 1).toInt()  + NPC_BRUSH_REWARD[0]
    }
    fun randomNPCBucket(): Int {
        return Math.random().times(NPC_BUCKET_REWARD[1] - NPC_BUCKET_REWARD[0] + 1).toInt()  + NPC_BUCKET_REWARD[0]
    }

    fun randomNPCWand(): Int {
        return Math.random().times(NPC_WAND_REWARD[1] - NPC_WAND_REWARD[0] + 1).toInt()  + NPC_WAND_REWARD[0]
    }

    fun randomNPCMagicBrush(): Int {
        return Math.random().times(NPC_MAGICBRUSH_REWARD[1] - NPC_MAGICBRUSH_REWARD[0] + 1).toInt()  + NPC_MAGICBRUSH_REWARD[0]
    }

    /**
     * Returns 0, 1 or 2.
     */
    fun randomLoadingIndex(): Int = Random().nextInt(3)

    /**
     * Attaches a Firestore snapshot listener to the user's props document; each event refreshes
     * the counts and decides how soon to post the change notification.
     */
    fun startSnapshotListener(uid: String) {
        val authManager = AuthManager.instance
        val listener = FirestoreRepository.instance.propsDocument(uid)
                .addSnapshotListener { snapshot, e ->
                    if (e != null) {
                        Log.e(TAG, "Prop snapshot listen failed $e")
                        return@addSnapshotListener
                    }

                    if (snapshot != null && snapshot.exists()) {

                        Log.e(TAG, "isFromCache:" + snapshot.metadata)


                        val beforeBrushCount = brushCount
                        val beforeBucketCount = bucketCount
                        val beforeWandCount = wandCount
                        val beforeMagicBrushCount = magicBrushCount

                        val beforeKey = keyCount

                        Log.e("keykeykey"," beforeKey = " + beforeKey)


                        // Each cached value falls back to the current count, so a missing RI entry
                        // leaves that count unchanged when the cache branch is taken.
                        val hasCache = RI.loadOptionBoolean(ContextHelper.getContext(this), PROP_HAS_CACHE, false)
                        val cacheBucket = RI.loadOptionInt(ContextHelper.getContext(this), uid + "_" + PROP_CACHE + "_" + PROP_BUCKET_TYPE, bucketCount)
                        val cacheBrush = RI.loadOptionInt(ContextHelper.getContext(this), uid + "_" + PROP_CACHE + "_" + PROP_BRUSH_TYPE, brushCount)
                        val cacheWand = RI.loadOptionInt(ContextHelper.getContext(this), uid + "_" + PROP_CACHE + "_" + PROP_WAND_TYPE, wandCount)
                        val cacheMagicBrush = RI.loadOptionInt(ContextHelper.getContext(this), uid + "_" + PROP_CACHE + "_" + PROP_MAGIC_BRUSH_TYPE, magicBrushCount)

                        // A snapshot served from the local Firestore cache is replaced by the
                        // values last passed to RI, but only once notifyGamePropsChanged has set
                        // the flag; server snapshots always win, and missing fields read as 0.
                        if(snapshot.metadata.isFromCache && hasCache) {
                            bucketCount = cacheBucket
                            brushCount = cacheBrush
                            wandCount = cacheWand
                            magicBrushCount = cacheMagicBrush
                        } else {
                            bucketCount = snapshot.getLong(PROP_BUCKET_TYPE)?.toInt() ?: 0
                            brushCount = snapshot.getLong(PROP_BRUSH_TYPE)?.toInt() ?: 0
                            wandCount = snapshot.getLong(PROP_WAND_TYPE)?.toInt() ?: 0
                            magicBrushCount = snapshot.getLong(PROP_MAGIC_BRUSH_TYPE)?.toInt() ?: 0
                        }

                        // Keys and the Real fields are always taken from the snapshot, even in the
                        // cache branch.
                        keyCount = snapshot.getLong("key")?.toInt() ?: 0
                        Log.e("keykeykey"," keyCount = " + keyCount)

                        bucketReal = snapshot.getLong(PROP_BUCKET_TYPE + "Real")?.toInt() ?: 0
                        brushReal = snapshot.getLong(PROP_BRUSH_TYPE + "Real")?.toInt() ?: 0
                        wandReal = snapshot.getLong(PROP_WAND_TYPE + "Real")?.toInt() ?: 0
                        magicBrushReal = snapshot.getLong(PROP_MAGIC_BRUSH_TYPE + "Real")?.toInt() ?: 0


                        // Only the four counts and keys are compared; a change in a Real field
                        // alone posts no notification.
                        if (beforeBrushCount != brushCount
                                || beforeBucketCount != bucketCount
                                || beforeWandCount != wandCount
                                || beforeMagicBrushCount != magicBrushCount
                                || beforeKey != keyCount) {

                            Log.e(TAG, "game prop changed")

                            when {
                                // No count went down: notify after a five second delay
                                beforeBrushCount <= brushCount
                                        && beforeBucketCount <= bucketCount
                                        && beforeWandCount <= wandCount
                                        && beforeMagicBrushCount <= magicBrushCount
                                        && beforeKey <= keyCount -> {
                                    // Disposes any notification still waiting so a run of
                                    // increases within five seconds ends in one notification five
                                    // seconds after the last one.
                                    mChangedDisposable?.let {
                                        if (!it.isDisposed) {
                                            it.dispose()
                                        }
                                    }
                                    // The observable only completes; delaySubscription postpones
                                    // it by five seconds and the onComplete handler calls
                                    // notifyGamePropsChanged on the main thread, while the counts
                                    // are already updated in the fields.
                                    mChangedDisposable =  Observable.create<Unit> { it.onComplete() }
                                            .delaySubscription (5,TimeUnit.SECONDS)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe({}, {}, { notifyGamePropsChanged() })
                                }

                                else -> notifyGamePropsChanged()
                            }


                        }
                    }
                }

        // The registration is passed to AuthManager.addListenerRegistration; the change-log
        // collection for the same uid is set right after.
        authManager.addListenerRegistration(listener)
        changeLogCollectionReference = FirestoreRepository.instance.propChangeLogCollection(uid)
    }

    /**
     * Zero does nothing and posts no notification. With insertStore true a negative count logs a
     * "consume" entry and a positive one a "reward" entry, both with the absolute value; with
     * false only the local count moves. The same rules hold for the bucket, magic brush and wand
     * methods below.
     */
    fun addOrSubtractBrush(count: Int, insertStore: Boolean = true) {

        if (count == 0) {
            return
        }

        brushCount += count

        if (insertStore) {
            if(count < 0) {
                consumeProp(PROP_BRUSH_TYPE, count)
            } else {
                rewardProp(PROP_BRUSH_TYPE, count)
            }
        }

        notifyGamePropsChanged()
    }

    fun addOrSubtractBucket(count: Int, insertStore: Boolean = true) {

        if (count == 0) {
            return
        }

        bucketCount += count

        if (insertStore) {
            if(count < 0) {
                consumeProp(PROP_BUCKET_TYPE, count)
            } else {
                rewardProp(PROP_BUCKET_TYPE, count)
            }
        }

        notifyGamePropsChanged()
    }

    fun addOrSubtractMagicBrush(count: Int, insertStore: Boolean = true) {

        if (count == 0) {
            return
        }

        magicBrushCount += count

        if (insertStore) {
            if(count < 0) {
                consumeProp(PROP_MAGIC_BRUSH_TYPE, count)
            } else {
                rewardProp(PROP_MAGIC_BRUSH_TYPE, count)
            }
        }

        notifyGamePropsChanged()
    }

    fun addOrSubtractWand(count: Int, insertStore: Boolean = true) {

        if (count == 0) {
            return
        }

        wandCount += count

        if (insertStore) {
            if(count < 0) {
                consumeProp(PROP_WAND_TYPE, count)
            } else {
                rewardProp(PROP_WAND_TYPE, count)
            }
        }

        notifyGamePropsChanged()
    }


    /**
     * Like the other props with insertStore false: only the local count and the event change; the
     * next props snapshot sets the count the server holds.
     */
    fun addOrSubtractKey(count: Int) {

        if (count == 0) {
            return
        }

        keyCount += count

        // Unlike the other props, keys are clamped at zero here.
        if (keyCount < 0) {
            keyCount = 0
        }
        Log.e("keykeykey","  keyCount = " + keyCount + " count = " + count + " ")
        notifyGamePropsChanged()
    }

    /**
     * The default of -1 consumes one prop; unknown types are ignored. insertStore false means no
     * change-log entry is written.
     */
    fun onConsumeProps(type: String, count: Int = -1) {
        when(type) {
            PROP_BRUSH_TYPE -> { addOrSubtractBrush(count, false) }
            PROP_BUCKET_TYPE -> { addOrSubtractBucket(count, false)}
            PROP_MAGIC_BRUSH_TYPE ->{ addOrSubtractMagicBrush(count, false) }
            PROP_WAND_TYPE -> { addOrSubtractWand(count, false) }
        }
    }

    /**
     * Only logs a "repay" entry; the local counts and Real fields are not touched until the next
     * snapshot.
     */
    fun onRepayProps(type: String, count: Int) {
        if (count <= 0) {
            return
        }

        repayProp(type, count)
    }

    /**
     * Both branches call the addOrSubtract methods with insertStore false, so a reward through
     * here changes the local count and notifies but writes no change-log entry; a negative count
     * goes through onConsumeProps.
     */
    fun onRewardProps(from: Int, type: String, count: Int) {
        if (count < 0) {
            onConsumeProps(type, count)
        } else {
            when (type) {
                PROP_BRUSH_TYPE -> {
                    addOrSubtractBrush(count, false)
                }
                PROP_BUCKET_TYPE -> {
                    addOrSubtractBucket(count, false)

                }
                PROP_MAGIC_BRUSH_TYPE -> {
                    addOrSubtractMagicBrush(count, false)
                }
                PROP_WAND_TYPE -> {
                    addOrSubtractWand(count, false)
                }
            }
        }
    }

    /**
     * The entry's "type" holds the direction, so "number" is always stored as a positive amount;
     * repayProp and rewardProp below build the same map with their own type.
     */
    private fun consumeProp(prop: String, count: Int) {
        changeLogCollectionReference?.add(mapOf<String, Any>(
                "prop" to prop,
                "type" to "consume",
                "number" to Math.abs(count)))
    }

    private fun repayProp(prop: String, count: Int) {
        changeLogCollectionReference?.add(mapOf<String, Any>(
                "prop" to prop,
                "type" to "repay",
                "number" to Math.abs(count)))
    }

    private fun rewardProp(prop: String, count: Int) {
        changeLogCollectionReference?.add(mapOf<String, Any>(
                "prop" to prop,
                "type" to "reward",
                "number" to Math.abs(count)))
    }

    /**
     * Without a signed-in user the values are passed to RI under the "default" prefix, which
     * startSnapshotListener, reading with the real uid, does not read back.
     */
    private fun notifyGamePropsChanged() {
        var uid = AuthManager.instance.currentUserId
        if (uid == null) {
            uid = "default"
        }

        // keyCount is not passed to RI, so keys always come from the snapshot.
        RI.savePrefs(ContextHelper.getContext(this), uid + "_" + PROP_CACHE + "_" + PROP_BUCKET_TYPE, bucketCount)
        RI.savePrefs(ContextHelper.getContext(this), uid + "_" + PROP_CACHE + "_" + PROP_BRUSH_TYPE, brushCount)
        RI.savePrefs(ContextHelper.getContext(this), uid + "_" + PROP_CACHE + "_" + PROP_WAND_TYPE, wandCount)
        RI.savePrefs(ContextHelper.getContext(this), uid + "_" + PROP_CACHE + "_" + PROP_MAGIC_BRUSH_TYPE, magicBrushCount)

        // Set after the four counts, so the flag is true only once a full set has been passed to
        // RI under some uid.
        RI.savePrefs(ContextHelper.getContext(this), PROP_HAS_CACHE, true)

        // Posted on every call, whether the counts moved by a local change or by a snapshot.
        AppEventBus.instance.post("game-props-changed", GamePropsChangeEvent())
    }
}
