/*
 * Builds Firestore references for a user's data tree and gives access to transactions and write
 * batches, all through one shared FirebaseFirestore. The helpers nest: userDocument is
 * users/{uid}, mapDocument is maps/{mapUuid} under it, and the drawPath and element helpers sit
 * under a map.
 */
package com.evrarel.pixelworld.firebase

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction

class FirestoreRepository private constructor() {

    companion object {

        /**
         * Created on first access; get() returns this same object.
         */
        val instance by lazy { FirestoreRepository() }

        fun get(): FirestoreRepository = instance
    }

    private val firestore = FirebaseFirestore.getInstance()

    /**
     * Runs the block with the Transaction as its argument. Its return value becomes the task result.
     * Firestore may rerun the block on conflicts.
     */
    fun <T> runTransaction(function: (Transaction) -> T) = firestore.runTransaction { function.invoke(it) }

    fun userDocument(uid: String) = firestore.collection("users").document(uid)

    fun mapDocument(uid: String, mapUuid: String) = userDocument(uid).collection("maps").document(mapUuid)

    fun drawPathDocument(uid: String, mapUuid: String, elementUuid: String) = mapDocument(uid, mapUuid)
        .collection("drawPaths")
        .document(elementUuid)

    fun elementsCollection(uid: String, mapUuid: String) = mapDocument(uid, mapUuid).collection("elements")

    fun elementDocument(uid: String, mapUuid: String, elementUuid: String) = elementsCollection(uid, mapUuid)
        .document(elementUuid)

    /**
     * Top-level props/{uid}, not nested under the user document.
     */
    fun propsDocument(uid: String) = firestore.collection("props").document(uid)

    /**
     * Lives under users/{uid}, unlike propsDocument.
     */
    fun propChangeLogCollection(uid: String) = userDocument(uid).collection("propChangeLog")

    fun batch() = firestore.batch()

}
