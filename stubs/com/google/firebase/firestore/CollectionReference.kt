// Stand-in for Cloud Firestore's collection reference (see FirebaseFirestore).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")

    // The new document gets a generated id of 20 characters.
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        // The ids here are hex, while Firestore's automatic ids use 20 random letters and digits.
        val ref = document(UUID.randomUUID().toString().replace("-", "").take(20))
        firestore.write(ref, data, false)
        return Tasks.forResult(ref)
    }
}
