// Stand-in for Firebase Authentication's error for a credential already linked to another user.
package com.google.firebase.auth

/**
 * This extends Exception directly, while Firebase's class extends FirebaseAuthException and
 * carries an error code.
 */
class FirebaseAuthUserCollisionException(message: String) : Exception(message)
