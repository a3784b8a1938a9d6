/*
 * Sends GET, POST, PUT and DELETE requests to absolute URLs through BaseApiService, then passes
 * each Call to the inherited adapter. As a result, callers always get a BaseResponseObjectModel
 * and never an exception. Every method blocks until the response arrives.
 */
package th.co.bellatra.grandunityapp.api.repository

import com.google.gson.JsonElement
import okhttp3.RequestBody
import th.co.bellatra.grandunityapp.api.BaseApiService
import th.co.bellatra.grandunityapp.extensions.convertToBaseURL
import th.co.bellatra.grandunityapp.model.BaseResponseObjectModel

class BasicRepository : BaseRepository() {

    fun getData(url: String, header: String): BaseResponseObjectModel<JsonElement?> {
        // The base URL keeps only the scheme and host of url; the full url still goes through
        // @Url, so the request hits the whole path and query.
        return responseObjectAdapter(BaseApiService.apiService(url.convertToBaseURL(), header).getData(url))
    }

    fun postData(url: String, header: String, body: RequestBody?): BaseResponseObjectModel<JsonElement?> {
        // A null body falls through to the overload that sends no body.
        body?.let {
            return responseObjectAdapter(BaseApiService.apiService(url.convertToBaseURL(), header).postData(url, it))
        }

        return responseObjectAdapter(BaseApiService.apiService(url.convertToBaseURL(), header).postData(url))
    }
    fun deleteData(url: String, header: String): BaseResponseObjectModel<JsonElement?> {
        return responseObjectAdapter(BaseApiService.apiService(url.convertToBaseURL(), header).deleteData(url))
    }

    /**
     * Same body selection as postData.
     */
    fun putData(url: String, header: String, body: RequestBody?): BaseResponseObjectModel<JsonElement?> {
        body?.let {
            return responseObjectAdapter(BaseApiService.apiService(url.convertToBaseURL(), header).putData(url, it))
        }
        return responseObjectAdapter(BaseApiService.apiService(url.convertToBaseURL(), header).putData(url))
    }
}
