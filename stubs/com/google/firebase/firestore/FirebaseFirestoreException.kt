// Stand-in for Cloud Firestore's error.
package com.google.firebase.firestore

open class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {

    /**
     * Firestore's enum has many more codes.
     */
    enum class Code {
        ALREADY_EXISTS
    }
}
