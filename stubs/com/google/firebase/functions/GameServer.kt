// Stand-in for the game's Cloud Functions back end: the callables the app calls, acting on the Firestore
// stand-in for the caller signed in to the Auth stand-in (replies are JSON strings), and the trigger
// that applies the app's prop change log to its props.
package com.google.firebase.functions

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Transaction
import com.google.firebase.functions.FirebaseFunctionsException.Code
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

internal object GameServer {

    private class Pack(val prop: String?, val tag: String, val off: Double, val originalCount: Int, val nowCount: Int)

    // Play product id to its props/{uid} field and pack; off is the price factor (1 = no discount)
    private val products = linkedMapOf(
        "pixel_bucket" to Pack("bucket", "", 1.0, 10, 10),
        "pixel_gun" to Pack("gun", "hot", 1.0, 10, 12),
        "magic_wand" to Pack("stick", "", 1.0, 3, 3),
        "magic_brush" to Pack("brush", "", 1.0, 3, 3),
        "unlock_key" to Pack("key", "sale", 0.5, 1, 1),
        "remove_ads" to Pack(null, "", 1.0, 1, 1),
    )

    // What rewardProps grants for a finished work, by props/{uid} field
    private val workReward = mapOf("bucket" to 5, "gun" to 5, "stick" to 1, "brush" to 1)

    // Paid orders by purchase token. Nothing is sold here: only a test's own call puts one in.
    internal val paidOrders = ConcurrentHashMap<String, String>()

    // Set only by a test: the server does its work, but the answers are lost on the way back (a
    // gateway's error, which the client reports as UNKNOWN).
    @Volatile
    internal var lostAnswers = false

    fun call(name: String, data: Any?): Any? {
        val answer = runCatching { answer(name, data) }
        if (lostAnswers) {
            throw FirebaseFunctionsException("UNKNOWN", Code.UNKNOWN, null)
        }
        return answer.getOrThrow()
    }

    private fun answer(name: String, data: Any?): Any? {
        if (name == "products") {
            return JSONObject(products.mapValues { (_, p) ->
                JSONObject(mapOf("tag" to p.tag, "off" to p.off, "originalCount" to p.originalCount, "nowCount" to p.nowCount))
            }).toString()
        }
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: throw FirebaseFunctionsException("UNAUTHENTICATED", Code.UNAUTHENTICATED, null)
        val args = data as? Map<*, *> ?: emptyMap<String, Any>()
        return when (name) {
            "checkOrder" -> checkOrder(uid, arg(args, "product_id"), arg(args, "receipt"), arg(args, "receipt_hash"))
            "rewardProps" -> rewardProps(uid, arg(args, "townletUid"), arg(args, "elementUid"))
            "rewardKey" -> rewardKey(uid, arg(args, "townletUid"))
            "unlockMap" -> unlockMap(uid, arg(args, "townletUid"))
            else -> throw FirebaseFunctionsException("NOT_FOUND", Code.NOT_FOUND, null)
        }
    }

    // Grants a paid pack once: {product_id, count}. A receipt already granted answers ALREADY_EXISTS.
    private fun checkOrder(uid: String, productId: String, receipt: String, receiptHash: String): String {
        val prop = products[productId]?.prop ?: throw FirebaseFunctionsException("unknown product", Code.INVALID_ARGUMENT, null)
        if (paidOrders[receipt] != productId) {
            throw FirebaseFunctionsException("no paid order", Code.NOT_FOUND, null)
        }
        val count = products.getValue(productId).nowCount
        update { db, transaction ->
            val order = db.collection("orders").document(receiptHash)
            if (transaction.get(order).exists()) {
                throw FirebaseFunctionsException("order already granted", Code.ALREADY_EXISTS, null)
            }
            val props = db.collection("props").document(uid)
            val have = transaction.get(props).getLong(prop) ?: 0
            transaction.set(order, mapOf("uid" to uid, "product_id" to productId), SetOptions.merge())
            transaction.set(props, mapOf(prop to have + count), SetOptions.merge())
        }
        return JSONObject(mapOf("product_id" to productId, "count" to count)).toString()
    }

    // Marks a finished work of a townlet as awarded and adds its reward to the props.
    private fun rewardProps(uid: String, townletUid: String, elementUid: String): String {
        update { db, transaction ->
            val element = db.collection("users").document(uid).collection("maps").document(townletUid)
                .collection("elements").document(elementUid)
            if (transaction.get(element).getBoolean("wasBeAwarded") == true) {
                throw FirebaseFunctionsException("already awarded", Code.ALREADY_EXISTS, null)
            }
            val props = db.collection("props").document(uid)
            val have = transaction.get(props)
            transaction.set(element, mapOf("wasBeAwarded" to true), SetOptions.merge())
            transaction.set(props, workReward.mapValues { (prop, n) -> (have.getLong(prop) ?: 0) + n }, SetOptions.merge())
        }
        return JSONObject(workReward).toString()
    }

    // A townlet gives its key once: isReceiveKey is set and props key goes up by one.
    private fun rewardKey(uid: String, townletUid: String): String {
        var keys = 0L
        update { db, transaction ->
            val map = db.collection("users").document(uid).collection("maps").document(townletUid)
            if (transaction.get(map).getBoolean("isReceiveKey") == true) {
                throw FirebaseFunctionsException("key already received", Code.ALREADY_EXISTS, null)
            }
            val props = db.collection("props").document(uid)
            keys = (transaction.get(props).getLong("key") ?: 0) + 1
            transaction.set(map, mapOf("isReceiveKey" to true), SetOptions.merge())
            transaction.set(props, mapOf("key" to keys), SetOptions.merge())
        }
        return JSONObject(mapOf("key" to keys)).toString()
    }

    // Spends one key to unlock a townlet: isUnlock is set. No key answers FAILED_PRECONDITION.
    private fun unlockMap(uid: String, townletUid: String): String {
        var keys = 0L
        update { db, transaction ->
            val map = db.collection("users").document(uid).collection("maps").document(townletUid)
            if (transaction.get(map).getBoolean("isUnlock") == true) {
                throw FirebaseFunctionsException("already unlocked", Code.ALREADY_EXISTS, null)
            }
            val props = db.collection("props").document(uid)
            keys = (transaction.get(props).getLong("key") ?: 0) - 1
            if (keys < 0) {
                throw FirebaseFunctionsException("no key", Code.FAILED_PRECONDITION, null)
            }
            transaction.set(map, mapOf("isUnlock" to true), SetOptions.merge())
            transaction.set(props, mapOf("key" to keys), SetOptions.merge())
        }
        return JSONObject(mapOf("key" to keys)).toString()
    }

    // A new users/{uid}/propChangeLog entry {prop, type, number}: reward adds number to props/{uid}, consume takes
    // it away, and what the props do not hold (props the app gave for an ad) is owed as a negative {prop}Real,
    // which repay pays back.
    fun created(path: String, fields: Map<String, Any?>) {
        val uid = Regex("users/([^/]+)/propChangeLog/[^/]+").matchEntire(path)?.groupValues?.get(1) ?: return
        val prop = fields["prop"] as? String ?: return
        val number = fields["number"] as? Long ?: return
        update { db, transaction ->
            val props = db.collection("props").document(uid)
            val held = transaction.get(props)
            val have = held.getLong(prop) ?: 0
            val owed = held.getLong(prop + "Real") ?: 0
            val change = when (fields["type"]) {
                "consume" -> mapOf(prop to maxOf(have - number, 0), prop + "Real" to owed + minOf(have - number, 0))
                "repay" -> mapOf(prop + "Real" to minOf(owed + number, 0))
                "reward" -> mapOf(prop to have + number)
                else -> return@update
            }
            transaction.set(props, change, SetOptions.merge())
        }
    }

    private fun arg(args: Map<*, *>, name: String) =
        args[name] as? String ?: throw FirebaseFunctionsException("missing $name", Code.INVALID_ARGUMENT, null)

    // Runs one Firestore transaction; the stand-in store finishes it before returning.
    private fun update(block: (FirebaseFirestore, Transaction) -> Unit) {
        val db = FirebaseFirestore.getInstance()
        val task = db.runTransaction { block(db, it) }
        task.exception?.let { throw it }
    }
}
