// Stand-in for Cloud Functions' error.
package com.google.firebase.functions

/**
 * Only seven Code values, unlike Firebase's enum, which also has OK, INTERNAL and others.
 */
class FirebaseFunctionsException(message: String, val code: Code, val details: Any?) : Exception(message) {

    enum class Code {
        INVALID_ARGUMENT,
        NOT_FOUND,
        ALREADY_EXISTS,
        FAILED_PRECONDITION,
        UNKNOWN,
        DATA_LOSS,
        UNAUTHENTICATED
    }
}
