// Stand-in for Cloud Firestore's transaction (see FirebaseFirestore.runTransaction).
package com.google.firebase.firestore

class Transaction internal constructor(private val firestore: FirebaseFirestore) {

    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }

    internal val writes = mutableListOf<() -> Unit>()

    /**
     * Reads may follow writes here, while Firestore fails a transaction that reads after writing.
     */
    fun get(documentRef: DocumentReference) = firestore.read(documentRef)

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions): Transaction {
        writes.add { firestore.write(documentRef, data, options.merge) }
        return this
    }
}
