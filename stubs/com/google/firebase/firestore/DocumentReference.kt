// Stand-in for Cloud Firestore's document reference (see FirebaseFirestore).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, internal val path: String) {

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.read(this))

    fun set(data: Map<String, Any?>): Task<Void> = set(data, SetOptions())

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> {
        firestore.write(this, data, options.merge)
        return Tasks.forResult(null)
    }

    // The listener hears the document as it is now, then each change to it.
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = firestore.listen(this, listener)
}
