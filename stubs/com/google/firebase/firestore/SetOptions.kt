// Stand-in for Cloud Firestore's set options: overwrite, or merge into the stored fields.
package com.google.firebase.firestore

class SetOptions internal constructor(internal val merge: Boolean = false) {

    companion object {
        @JvmStatic
        fun merge() = SetOptions(true)
    }
}
