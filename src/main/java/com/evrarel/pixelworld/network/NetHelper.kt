/*
 * Builds Retrofit clients for two backends and returns service interfaces for them. Each Retrofit
 * instance is built on first use of its getter. Both share the Gson conversion, RxJava2 call
 * adaptation, logging and timeout setup from createRetrofit, so service methods can return Rx
 * types.
 */
package com.evrarel.pixelworld.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Description: help to create retrofit client
 */
object NetHelper {

    private val shareRetrofit by lazy {
        createRetrofit("https://api.exchange.example/")
    }

    private val functionsRetrofit by lazy {
        createRetrofit("https://api.backend.example")
    }

    private fun createRetrofit(url: String): Retrofit {
        // BASIC logs only the request and response lines, not headers or bodies.
        val logLevel = HttpLoggingInterceptor.Level.BASIC
        return Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(OkHttpClient.Builder()
                        .addInterceptor(HttpLoggingInterceptor().setLevel(logLevel))
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build())
                .build()
    }

    /**
     * Each call asks the shared Retrofit instance for a new service proxy.
     */
    fun getFunctionsApi(): FunctionsApi {
        return functionsRetrofit.create(FunctionsApi::class.java)
    }

    fun getShareApi(): ShareApi {
        return shareRetrofit.create(ShareApi::class.java)
    }

}
