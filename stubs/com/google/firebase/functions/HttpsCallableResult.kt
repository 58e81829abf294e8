// Stand-in for Cloud Functions' callable result.
package com.google.firebase.functions

class HttpsCallableResult internal constructor(val data: Any?)
