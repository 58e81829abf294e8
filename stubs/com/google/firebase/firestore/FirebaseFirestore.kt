// Stand-in for Cloud Firestore: an in-memory document store, kept for the life of the process, with
// merge sets, transactions and snapshot listeners that hear each change on the main thread. A new
// document goes to the back end's triggers (GameServer.created).
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.GameServer
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {

    // Documents by path, e.g. "users/{uid}/maps/{map}"
    private val documents = HashMap<String, Map<String, Any?>>()
    private val listeners = CopyOnWriteArrayList<Registration>()

    // The snapshots held back on this thread, while afterIdle runs
    private val held = ThreadLocal<MutableList<Runnable>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun batch() = WriteBatch()

    // The function runs at once on the calling thread, alone against the store, and its writes land
    // together when it returns; a throw discards them and fails the task.
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = synchronized(this) {
        try {
            val transaction = Transaction(this)
            // The function runs exactly once, while Firestore may run it again when a document it
            // read changes before the commit.
            val result = function.apply(transaction)
            transaction.writes.forEach { it() }
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    // Runs block; the listeners hear its writes once the main looper has run all that is due, so a
    // callable's reply comes before the snapshots of the server's writes, as over a network.
    internal fun <T> afterIdle(block: () -> T): T {
        val snapshots = mutableListOf<Runnable>()
        held.set(snapshots)
        try {
            return block()
        } finally {
            held.remove()
            if (snapshots.isNotEmpty()) {
                Looper.getMainLooper().queue.addIdleHandler { snapshots.forEach { it.run() }; false }
            }
        }
    }

    @Synchronized
    internal fun read(ref: DocumentReference) = DocumentSnapshot(ref, documents[ref.path])

    @Synchronized
    internal fun write(ref: DocumentReference, data: Map<String, Any?>, merge: Boolean) {
        val old = documents[ref.path]
        @Suppress("UNCHECKED_CAST")
        val fields = normalize(data) as Map<String, Any?>
        // A merge here replaces whole top-level fields, so a nested map overwrites the stored one,
        // while Firestore's merge set merges nested maps field by field.
        val new = if (merge && old != null) old + fields else fields
        documents[ref.path] = new
        if (new != old) {
            listeners.filter { it.path == ref.path }.forEach { it.deliver(DocumentSnapshot(ref, new)) }
        }
        if (old == null) {
            // The trigger runs at once, inside this write and its lock, so its own transaction
            // nests here, while Cloud Functions triggers run later on the server.
            GameServer.created(ref.path, new)
        }
    }

    @Synchronized
    internal fun listen(ref: DocumentReference, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val registration = Registration(ref.path, listener)
        listeners.add(registration)
        registration.deliver(DocumentSnapshot(ref, documents[ref.path]))
        return registration
    }

    // Ints are kept as Longs and Floats as Doubles, as Firestore stores numbers.
    private fun normalize(value: Any?): Any? = when (value) {
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Map<*, *> -> value.entries.associate { it.key as String to normalize(it.value) }
        is List<*> -> value.map { normalize(it) }
        else -> value
    }

    private inner class Registration(val path: String, val listener: EventListener<DocumentSnapshot>) : ListenerRegistration {
        @Volatile
        private var removed = false

        fun deliver(snapshot: DocumentSnapshot) {
            val event = Runnable { if (!removed) listener.onEvent(snapshot, null) }
            held.get()?.add(event) ?: Handler(Looper.getMainLooper()).post(event)
        }

        override fun remove() {
            removed = true
            listeners.remove(this)
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        // For tests: drops every document and listener.
        internal fun reset() {
            synchronized(instance) {
                instance.documents.clear()
                instance.listeners.toList().forEach { it.remove() }
            }
        }
    }
}
