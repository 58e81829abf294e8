/*
 * Runs asynchronous GET requests with OkHttp and gives the body text, or null, to a callback on
 * the main thread. get enqueues the call, and ResponseCallback receives the result on an OkHttp
 * thread. It then posts one of three runnables to the main looper. The callback gets null for a
 * network failure, a non-success status or a missing body, and the body string otherwise.
 */
package network

import android.os.Handler
import android.os.Looper
import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

object HttpEngine {

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    private val OCTET_STREAM_TYPE = "application/octet-stream".toMediaType()

    fun get(url: String, callback: (response: String?) -> Unit) {

        // Each request builds its own client, so no connection pool or settings are shared between
        // calls.
        val client = OkHttpClient()
        val request: Request = Request.Builder()
                .url(url)
                .build()

        client.newCall(request).enqueue(ResponseCallback(callback))

    }

    class ResponseCallback(private val callback: (response: String?) -> Unit) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            Log.e("HttpEngine", "onFailure:${e.message}",)
            Handler(Looper.getMainLooper()).post(FailureRunnable(callback))
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            // The body is read before the status check, so an error response's body is consumed
            // too. Reading it can throw the declared IOException.
            val body: String? = response.body?.string()
            if (response.isSuccessful && body != null) {
                Handler(Looper.getMainLooper()).post(SuccessRunnable(callback, body))
            } else {
                Handler(Looper.getMainLooper()).post(EmptyResponseRunnable(callback))
            }
        }

        class FailureRunnable(private val callback: (response: String?) -> Unit) : Runnable {
            override fun run() {
                callback(null)
            }
        }


        class EmptyResponseRunnable(private val callback: (response: String?) -> Unit) : Runnable {
            override fun run() {
                callback(null)
            }
        }

        class SuccessRunnable(
                private val callback: (response: String?) -> Unit,
                private val body: String
        ) : Runnable {
            override fun run() {
                callback(body)
            }
        }
    }
}
