package th.co.bellatra.grandunityapp.utils

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

import th.co.bellatra.grandunityapp.api.repository.BasicRepository
import th.co.bellatra.grandunityapp.extensions.isInternetAvailable
import th.co.bellatra.grandunityapp.model.OfflineRequest

/**
 * Keeps OfflineRequest items as a FIFO queue stored as JSON in SharedPreferences and replays them
 * one at a time, head first, on the main dispatcher.
 */
class QueueManager : CoroutineScope {

    /* =============================================================================================== */
    /*  V A L U E S  */
    /* =============================================================================================== */

    private val job = Job()

    // True while a send runs; a second trigger (resume, network back) then leaves the queue to the
    // running one, which sends the next item itself
    private var isUploading = false

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /* =============================================================================================== */
    /*  I N S T A N C E  */
    /* =============================================================================================== */

    companion object {
        /**
         * A single shared instance; init must run before saveQueue or uploadQueue, because context
         * is lateinit and reading it earlier throws.
         */
        val instance: QueueManager by lazy { QueueManager() }
    }

    /* =============================================================================================== */
    /*  I N I T I A L I Z E  */
    /* =============================================================================================== */

    lateinit var context: Context

    fun init(context: Context) {
        this.context = context
    }

    /* =============================================================================================== */
    /*  A D D   I T E M   T O   Q U E U E  */
    /* =============================================================================================== */

    fun saveQueue(offlineRequest: OfflineRequest) {
        // If reading or appending fails, the stored queue is replaced by a list holding only this
        // request.
        try {
            val listOffline = getListOffline()
            listOffline.add(offlineRequest)
            saveListOffline(listOffline)
        } catch (e: Exception) {
            saveListOffline(arrayListOf(offlineRequest))
        }
    }

    /* =============================================================================================== */
    /*  S E N D   I T E M   I N   Q U E U E  */
    /* =============================================================================================== */

    fun uploadQueue() {
        val listOffline = getListOffline()
        // Does nothing when the queue is empty or there is no connection; each call sends only the
        // head item.
        if (listOffline.size == 0) return
        if (!context.isInternetAvailable()) return

        val offlineRequest = listOffline.firstOrNull()
        if (offlineRequest != null) {
            launch {
                if (isUploading) return@launch
                isUploading = true
                try {
                    // The body is parsed first as a JSON object, then as a JSON array; if both
                    // fail, body stays null and the request is sent without one.
                    var body: RequestBody? = null
                    try {
                        body = offlineRequest.body?.let {
                            RequestBody.create(
                                MediaType.parse("application/json; charset=utf-8"),
                                JSONObject(it).toString()
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        try {
                            body = offlineRequest.body?.let {
                                RequestBody.create(
                                    MediaType.parse("application/json; charset=utf-8"),
                                    JSONArray(it).toString()
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // The network call runs on IO; a missing url or header is passed as an empty
                    // string.
                    val baseObject = withContext(Dispatchers.IO) {
                        val url = offlineRequest.url ?: ""
                        val header = offlineRequest.header ?: ""
                        // An unrecognised method yields null, which takes the failure branch
                        // below.
                        when {
                            offlineRequest.method.equals(
                                "get",
                                ignoreCase = true
                            ) -> BasicRepository().getData(url, header)
                            offlineRequest.method.equals(
                                "post",
                                ignoreCase = true
                            ) -> BasicRepository().postData(url, header, body)
                            offlineRequest.method.equals(
                                "put",
                                ignoreCase = true
                            ) -> BasicRepository().putData(url, header, body)
                            offlineRequest.method.equals(
                                "delete",
                                ignoreCase = true
                            ) -> BasicRepository().deleteData(url, header)
                            else -> null
                        }
                    }

                    // Read the queue again: a request saved during the call is only in storage
                    val listOffline = getListOffline()

                    // Only status 200 counts as success; on success the sent request is dropped and
                    // the next item is sent, so the queue drains until a failure or it empties.
                    if (baseObject?.statusCode == 200) {
                        listOffline.remove(offlineRequest)
                        saveListOffline(listOffline)
                        uploadQueue()
                    } else {
                        // A failed request moves to the end of the queue with one less countdown
                        val offlineCopy = OfflineRequest(
                            listOffline.firstOrNull()?.url,
                            listOffline.firstOrNull()?.method,
                            listOffline.firstOrNull()?.header,
                            listOffline.firstOrNull()?.body,
                            listOffline.firstOrNull()?.countDownDelete?.minus(1) ?: -1
                        )
                        // The head is re-queued at the tail only while the lowered countDownDelete
                        // is above zero; a missing head defaults to -1 and is dropped. No further
                        // send is started from here.
                        listOffline.removeFirstOrNull()
                        if (offlineCopy.countDownDelete > 0) {
                            listOffline.add(offlineCopy)
                        }
                        saveListOffline(listOffline)
                    }
                } catch (e: Exception) {
                    // A cancelled send keeps its request for a later one
                    if (e is CancellationException) throw e
                    // A thrown exception drops the sent request and moves on to the next item.
                    val listOffline = getListOffline()
                    listOffline.remove(offlineRequest)
                    saveListOffline(listOffline)
                    uploadQueue()
                } finally {
                    isUploading = false
                }
            }
        }
    }

    /* =============================================================================================== */
    /*  C L O S E   C O R O U T I N E   S C O P E  */
    /* =============================================================================================== */

    fun onDestroy() {
        // Cancels the sends in flight; a later uploadQueue, as the next activity resumes, starts
        // again.
        job.cancelChildren()
    }

    /* =============================================================================================== */
    /*  O F F L I N E   S H A R E     P R E F S  */
    /* =============================================================================================== */

    private fun saveListOffline(listOffline: ArrayList<OfflineRequest>) {
        // The whole list is rewritten under one key; apply() persists it asynchronously.
        val json = Gson().toJson(listOffline)
        val sharedPreferences = context.getSharedPreferences("BellaTra", Context.MODE_PRIVATE)
        sharedPreferences.edit().putString("KEY_LIST_OFFLINE", json).apply()
    }

    /**
     * Any failure while reading clears the stored key and returns an empty queue.
     */
    private fun getListOffline(): ArrayList<OfflineRequest> {
        return try {
            val sharedPreferences =
                context.getSharedPreferences("BellaTra", Context.MODE_PRIVATE)
            val json = sharedPreferences.getString("KEY_LIST_OFFLINE", "")
            Gson().fromJson(
                json,
                object : TypeToken<ArrayList<OfflineRequest>>() {}.type
            )
        } catch (e: Exception) {
            val sharedPreferences =
                context.getSharedPreferences("BellaTra", Context.MODE_PRIVATE)
            sharedPreferences.edit().remove("KEY_LIST_OFFLINE").apply()
            ArrayList()
        }
    }

}
