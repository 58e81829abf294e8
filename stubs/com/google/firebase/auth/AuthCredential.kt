// Stand-in for Firebase Authentication's credential: a Google account, identified by its ID token.
package com.google.firebase.auth

class AuthCredential internal constructor(internal val accountId: String)
