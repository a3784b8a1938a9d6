/*
 * Turns a blocking Retrofit call into one return value, so callers need no try/catch. A 2xx
 * response gives its parsed body. A non-2xx response is rebuilt from its JSON error body into a
 * BaseResponseObjectModel. Any throwable, including a failure while parsing that error body,
 * becomes a model with statusCode 500 and status "Fail".
 */
package th.co.bellatra.grandunityapp.api.repository

import org.json.JSONObject
import retrofit2.Call
import th.co.bellatra.grandunityapp.model.BaseResponseObjectModel

abstract class BaseRepository {

    /**
     * execute() blocks the calling thread. Because of the unchecked cast at the end, a failure
     * result is always a BaseResponseObjectModel whatever T is, so T should be that model type.
     */
    protected fun <T> responseObjectAdapter(call: Call<T>): T {
        return try {
            val response = call.execute()
            if (response.isSuccessful) {
                response.body()
            } else {
                // The error body must hold statusCode, message, status and a data object; a
                // missing key or non-JSON text throws and ends in the catch below.
                val error = response.errorBody()?.string().toString()
                BaseResponseObjectModel<Any?>().apply {
                    this.statusCode = JSONObject(error).getInt("statusCode")
                    this.message = JSONObject(error).getString("message")
                    this.status = JSONObject(error).getString("status")
                    // The data object is kept only as its serialized text.
                    this.text = JSONObject(error).getJSONObject("data").toString()
                }
            }
        } catch (exception: Throwable) {
            errorResponseObject(exception)
        } as T
    }

    /**
     * Works the same way as responseObjectAdapter, including the identical fallback model.
     */
    protected fun <T> responseListAdapter(call: Call<T>): T {
        return try {
            val response = call.execute()
            if (response.isSuccessful) {
                response.body()
            } else {
                val error = response.errorBody()?.string().toString()
                BaseResponseObjectModel<Any?>().apply {
                    this.statusCode = JSONObject(error).getInt("statusCode")
                    this.message = JSONObject(error).getString("message")
                    this.status = JSONObject(error).getString("status")
                    this.text = JSONObject(error).getJSONObject("data").toString()
                }
            }
        } catch (exception: Throwable) {
            errorResponseList(exception)
        } as T
    }

    private fun errorResponseObject(exception: Throwable): BaseResponseObjectModel<Any?> {
        return BaseResponseObjectModel<Any?>().apply {
            this.statusCode = 500
            this.message = exception.message ?: ""
            this.status = "Fail"
            this.data = null
        }
    }

    private fun errorResponseList(exception: Throwable): BaseResponseObjectModel<Any?> {
        return BaseResponseObjectModel<Any?>().apply {
            this.statusCode = 500
            this.message = exception.message ?: ""
            this.status = "Fail"
            this.data = null
        }
    }
}
