/*
 * Declares the share server's Retrofit endpoints, which fetch a timestamp and upload a multipart
 * file with signing headers.
 */
package network

import com.evrarel.pixelworld.bean.ShareInfo
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ShareApi {

    @GET("timestamp")
    fun getTimestamp(): Observable<String>

    /**
     * Retrofit leaves out a header whose value is null, so X-ART-ID is sent only when an id is
     * given.
     */
    @Multipart
    @POST("share")
    fun uploadShare(
            @Header("X-APP-KEY")        appKey: String,
            @Header("X-SIGN")           sign: String,
            @Header("X-SIGN-TIMESTAMP") timestamp: String,
            @Header("X-SIGN-CLIENT")    client: String,
                    @Part               file: MultipartBody.Part,
            @Header("X-ART-ID")         id: String?
    ): Observable<ShareInfo>

}
