/*
 * Declares one Retrofit GET whose full address the caller passes.
 */
package http

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface HttpService {
    @GET
    fun checkSubdomain(@Url url: String): Call<CheckSubdomainResponse>
}
