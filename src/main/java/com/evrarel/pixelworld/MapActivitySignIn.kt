/*
 * Runs when the user confirms the account-exists alert from showBuyBind. It either restarts
 * through continueSignIn, or gets a Google credential and passes its ID token to signInWithToken,
 * suspending meanwhile in the activity's scope.
 */
package com.evrarel.pixelworld

import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.ui.dialog.MessageDialogFragment
import com.evrarel.pixelworld.utils.toastOne
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CoroutineScope

internal suspend fun MapActivity.signInFromAlert(alertFragment: MessageDialogFragment, scope: CoroutineScope) {
    val user = AuthManager.instance.currentUser
    // An anonymous user goes straight to continueSignIn; anyone else runs Google sign-in first.
    if (user != null && user.isAnonymous) {
        continueSignIn()
    } else {
        // A null currentUser also takes this branch; the web client ID comes from the alert's
        // resources.
        val account = AuthManager.instance.googleSignIn(this, alertFragment.getString(R.string.default_web_client_id))
        if (account != null) {
            val credential = GoogleIdTokenCredential.createFrom(account.data)
            signInWithToken(credential.idToken)
        } else {
            // A null account ends here with a load failure toast.
            scope.toastOne(R.string.load_fail)
        }
    }
}
