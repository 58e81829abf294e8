/*
 * Supplies Retrofit service interfaces for two backends, each built lazily on first use and then
 * reused. createRetrofit sets up Gson conversion, RxJava 2 call adapting and basic logging. It
 * also sets connect, read and write timeouts of 30, 60 and 60 seconds.
 */
package network

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitProvider {

    private val pixelRetrofit by lazy { buildPixelRetrofit() }
    private val shareRetrofit by lazy { buildShareRetrofit() }

    private fun createRetrofit(apiUrl: String): Retrofit {

        val logLevel = HttpLoggingInterceptor.Level.BASIC

        return Retrofit.Builder()
                .baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(
                        OkHttpClient.Builder()
                                .addInterceptor(HttpLoggingInterceptor().setLevel(logLevel))
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(60, TimeUnit.SECONDS)
                                .writeTimeout(60, TimeUnit.SECONDS)
                                .build()
                )
                .build()
    }

    /**
     * Both builders read the same system property, so when it is set, both services use that one
     * base URL. Otherwise each falls back to its own default.
     */
    private fun buildPixelRetrofit() = createRetrofit(System.getProperty("pixelworld.server", "https://version-api.example"))
    private fun buildShareRetrofit() = createRetrofit(System.getProperty("pixelworld.server", "https://upload-api.example/"))


    /**
     * Each call creates a new service proxy over the shared, cached Retrofit instance.
     */
    fun createVersionApi(): VersionApi = pixelRetrofit.create(VersionApi::class.java)
    fun createShareApi(): ShareApi = shareRetrofit.create(ShareApi::class.java)

}
