/*
 * Declares generic Retrofit calls that each take a complete URL and parse the response as a
 * BaseResponseObjectModel with a raw JSON payload.
 */
package th.co.bellatra.grandunityapp.api.service

import com.google.gson.JsonElement
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url
import th.co.bellatra.grandunityapp.model.BaseResponseObjectModel

interface ApiService {

    @GET
    fun getData(@Url url:String): Call<BaseResponseObjectModel<JsonElement?>>

    /**
     * Each verb that can carry data has two overloads: one without a body and one with a
     * RequestBody.
     */
    @POST
    fun postData(@Url url: String): Call<BaseResponseObjectModel<JsonElement?>>

    @POST
    fun postData(@Url url: String, @Body body: RequestBody): Call<BaseResponseObjectModel<JsonElement?>>

    @DELETE
    fun deleteData(@Url url: String): Call<BaseResponseObjectModel<JsonElement?>>

    @PUT
    fun putData(@Url url: String): Call<BaseResponseObjectModel<JsonElement?>>

    @PUT
    fun putData(@Url url: String, @Body body: RequestBody): Call<BaseResponseObjectModel<JsonElement?>>
}
