// Stand-in for Cloud Firestore's snapshot metadata: the in-memory store serves no cached copies.
package com.google.firebase.firestore

class SnapshotMetadata internal constructor() {

    val isFromCache = false

    override fun toString() = "SnapshotMetadata{hasPendingWrites=false, isFromCache=false}"
}
