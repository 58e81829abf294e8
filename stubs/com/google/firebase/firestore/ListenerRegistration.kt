// Stand-in for Cloud Firestore's listener registration.
package com.google.firebase.firestore

interface ListenerRegistration {
    fun remove()
}
