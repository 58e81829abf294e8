// Stand-in for Cloud Functions' callable reference: the call runs GameServer at once, and its listeners
// hear the result on the main thread, before the snapshot listeners hear the server's writes.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore

class HttpsCallableReference internal constructor(private val name: String) {

    fun call(): Task<HttpsCallableResult> = call(null)

    fun call(data: Any?): Task<HttpsCallableResult> = try {
        Tasks.forResult(HttpsCallableResult(FirebaseFirestore.getInstance().afterIdle { GameServer.call(name, data) }))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
