// Stand-in for Cloud Firestore's write batch: the app only hands one out and writes nothing through it.
package com.google.firebase.firestore

class WriteBatch internal constructor()
