package network

import com.evrarel.pixelworld.bean.ForceVersion
import retrofit2.http.GET
import retrofit2.http.Query
import t7.k_2

/**
 * The query key is sent exactly as "flatform". Renaming the Kotlin parameter does not change it.
 */
interface VersionApi {

    /**
     * Fetch my apk version
     */
    @GET("forceVersion")
    fun fetchForceVersion(@Query("flatform") flatform: String): k_2<ForceVersion>

}
