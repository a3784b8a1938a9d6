/*
 * Builds a Retrofit ApiService for one base URL and puts the same extra headers on every request
 * it sends. Each call derives a new OkHttp client from the shared one and adds an interceptor that
 * copies the parsed header names and values onto each outgoing request. Gson then converts the
 * request and response bodies.
 */
package th.co.bellatra.grandunityapp.api

import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import th.co.bellatra.grandunityapp.api.service.ApiService

object BaseApiService {

    // One client, so that its connections and threads are shared by every request
    private val sharedClient = OkHttpClient()

    /**
     * header is the JSON object that the page passed to saveDataOffline: each of its names goes
     * out as a request header with its value. An empty string sends none.
     */
    fun apiService(baseUrl: String, header: String): ApiService {
        // The string is parsed once per call, so a non-empty string that is not a JSON object
        // throws here, before any request is made.
        val headers = if (header.isEmpty()) JSONObject() else JSONObject(header)
        val client = sharedClient.newBuilder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // header() replaces any earlier value of the same name instead of adding a second
                // one.
                headers.keys().forEach { request.header(it, headers.getString(it)) }
                chain.proceed(request.build())
            }
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
