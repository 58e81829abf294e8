/*
 * Builds Firestore references for one user's data. A user document sits under "users", and maps
 * sit under that user. Each map has "elements" and "drawPaths" subcollections keyed by element
 * uuid. There is also a top-level "props" document per uid and a per-user "propChangeLog"
 * collection. Each getter composes the one above it, so a path change in getUserRef or getMapRef
 * carries down to every child reference. Batches and transactions come from the same Firestore
 * instance, and the single shared manager is reached through getInstance.
 */
package com.evrarel.pixelworld.firebase

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction
import com.google.firebase.firestore.WriteBatch

class FireStoreManager private constructor() {
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    fun getUserRef(uid: String): DocumentReference =
        firestore.collection("users").document(uid)
    fun getMapRef(uid: String, mapUuid: String): DocumentReference =
        getUserRef(uid).collection("maps").document(mapUuid)
    fun getElementsCollection(uid: String, mapUuid: String): CollectionReference =
        getMapRef(uid, mapUuid).collection("elements")
    fun getElementRef(uid: String, mapUuid: String, elementUuid: String): DocumentReference =
        getElementsCollection(uid, mapUuid).document(elementUuid)
    fun getDrawPathRef(uid: String, mapUuid: String, elementUuid: String): DocumentReference =
        getMapRef(uid, mapUuid).collection("drawPaths").document(elementUuid)
    fun getPropsRef(uid: String): DocumentReference =
        firestore.collection("props").document(uid)
    fun getPropChangeLog(uid: String): CollectionReference =
        getUserRef(uid).collection("propChangeLog")
    fun createWriteBatch(): WriteBatch = firestore.batch()
    /**
     * Firestore may invoke the function more than once when the transaction is retried, so it
     * should only read and write through the given Transaction.
     */
    fun <T> runTransaction(function: (Transaction) -> T): Task<T> {
        return firestore.runTransaction { transaction -> function.invoke(transaction) }
    }

    companion object {
        /**
         * The private constructor leaves this lazily built value as the only instance, and a
         * Kotlin lazy is synchronized by default, so concurrent first calls still get one object.
         */
        private val defaultInstance: FireStoreManager by lazy { FireStoreManager() }
        fun getInstance() = defaultInstance
    }
}
