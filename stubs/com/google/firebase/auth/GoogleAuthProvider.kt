// Stand-in for Firebase Authentication's Google provider.
package com.google.firebase.auth

object GoogleAuthProvider {

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(requireNotNull(idToken ?: accessToken) { "Must specify an idToken or an accessToken." })
}
