// Stand-in for Cloud Firestore's document snapshot (see FirebaseFirestore).
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(private val reference: DocumentReference, val data: Map<String, Any?>?) {

    val metadata = SnapshotMetadata()

    fun exists() = data != null

    /**
     * The name is looked up as a single key here, while Firestore reads dots in it as a path into
     * nested maps.
     */
    fun get(field: String): Any? = data?.get(field)

    fun getLong(field: String) = (get(field) as Number?)?.toLong()

    fun getBoolean(field: String) = get(field) as Boolean?

    fun getString(field: String) = get(field) as String?

    fun getBlob(field: String) = get(field) as Blob?

    override fun toString() = "DocumentSnapshot{key=${reference.path}, data=$data}"
}
