// Stand-in for Firebase Authentication's user: anonymous until linked to a Google account (see FirebaseAuth).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseUser internal constructor(val uid: String, internal var googleId: String?) {

    val isAnonymous: Boolean
        get() = googleId == null

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = FirebaseAuth.getInstance().link(this, credential)

    fun reauthenticate(credential: AuthCredential): Task<Void> = FirebaseAuth.getInstance().reauthenticate(this, credential)

    fun delete(): Task<Void> = FirebaseAuth.getInstance().delete(this)
}
