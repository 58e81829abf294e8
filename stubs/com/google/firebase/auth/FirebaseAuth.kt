// Stand-in for Firebase Authentication: anonymous and Google-token users, kept in memory for the life
// of the process. The ID token a credential carries is the Google account's identity.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /**
     * Starts null on each launch, unlike Firebase, which restores the last signed-in user saved on
     * the device.
     */
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    // Users linked to a Google account, by the account's ID token
    private val googleUsers = HashMap<String, FirebaseUser>()

    // Like the real one, a listener hears the current state at once, then every sign-in and sign-out.
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        Handler(Looper.getMainLooper()).post { listener.onAuthStateChanged(this) }
    }

    // An anonymous user already signed in stays the same user.
    @Synchronized
    fun signInAnonymously(): Task<AuthResult> {
        val user = currentUser?.takeIf { it.isAnonymous } ?: FirebaseUser(newUid(), null)
        setCurrentUser(user)
        return Tasks.forResult(AuthResult(user))
    }

    // The account's linked user signs in; an account seen for the first time gets a new user.
    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // Any token string is accepted here, while Firebase checks it with Google first and fails
        // the task for an invalid or expired one.
        val user = googleUsers.getOrPut(credential.accountId) { FirebaseUser(newUid(), credential.accountId) }
        setCurrentUser(user)
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        setCurrentUser(null)
    }

    @Synchronized
    internal fun link(user: FirebaseUser, credential: AuthCredential): Task<AuthResult> {
        val owner = googleUsers[credential.accountId]
        return when {
            owner != null && owner !== user -> Tasks.forException(FirebaseAuthUserCollisionException(
                "This credential is already associated with a different user account."))
            user.googleId != null -> Tasks.forException(IllegalStateException("User has already been linked to the given provider."))
            else -> {
                user.googleId = credential.accountId
                googleUsers[credential.accountId] = user
                Tasks.forResult(AuthResult(user))
            }
        }
    }

    internal fun reauthenticate(user: FirebaseUser, credential: AuthCredential): Task<Void> =
        if (user.googleId == credential.accountId) Tasks.forResult(null)
        else Tasks.forException(IllegalArgumentException("The supplied credential does not correspond to this user."))

    /**
     * This never fails, while Firebase can refuse a delete with
     * FirebaseAuthRecentLoginRequiredException when the user last signed in too long ago.
     */
    @Synchronized
    internal fun delete(user: FirebaseUser): Task<Void> {
        user.googleId?.let { googleUsers.remove(it) }
        if (currentUser === user) {
            setCurrentUser(null)
        }
        return Tasks.forResult(null)
    }

    @Synchronized
    private fun setCurrentUser(user: FirebaseUser?) {
        if (currentUser === user) return
        currentUser = user
        listeners.forEach { listener -> Handler(Looper.getMainLooper()).post { listener.onAuthStateChanged(this) } }
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        // For tests: forgets every user, signed in or linked, without telling the listeners.
        internal fun reset() {
            synchronized(instance) {
                instance.currentUser = null
                instance.googleUsers.clear()
            }
        }
    }
}
