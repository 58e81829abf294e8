/*
 * Declares the Retrofit call that fetches a ForceVersion for the given flatform query value.
 */
package network

import com.evrarel.pixelworld.bean.ForceVersion
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface VersionApi {

    /**
     * Fetch my apk version
     */
    @GET("forceVersion")
    fun fetchForceVersion(@Query("flatform") flatform: String): Observable<ForceVersion>

}
