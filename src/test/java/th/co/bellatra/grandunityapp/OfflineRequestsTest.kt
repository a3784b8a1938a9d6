/*
 * Tests the offline request queue. saveDataOffline stores a request in shared preferences and
 * confirms it to the page, and QueueManager sends the queue head first, one request at a time. A
 * request answered with a failing status moves to the tail with one fewer try and is dropped when
 * it has none left. A request that throws is dropped at once. queue() reads the saved list back so
 * that tests can wait for a given state.
 */
package th.co.bellatra.grandunityapp

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import th.co.bellatra.grandunityapp.api.repository.BasicRepository
import th.co.bellatra.grandunityapp.model.OfflineRequest
import th.co.bellatra.grandunityapp.utils.QueueManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class OfflineRequestsTest : AppTest() {

    private val server = MockWebServer()

    private val success = """{"statusCode":200,"message":"","status":"OK","data":{}}"""

    @Before
    fun startServer() {
        // The body's statusCode decides success; /fail answers 500 with an error body
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path == "/fail") {
                MockResponse().setResponseCode(500).setBody("""{"statusCode":500,"message":"down","status":"Error","data":{}}""")
            } else {
                MockResponse().setBody(success)
            }
        }
        server.start()
        launch()
    }

    @After
    fun stopServer() = server.shutdown()

    private fun queue(): List<OfflineRequest> {
        val json = activity.getSharedPreferences("BellaTra", Context.MODE_PRIVATE).getString("KEY_LIST_OFFLINE", "")
        // A missing key gives an empty string, for which Gson returns null, hence the empty-list
        // fallback.
        return Gson().fromJson(json, object : TypeToken<List<OfflineRequest>>() {}.type) ?: emptyList()
    }

    /** Sends the queue and waits until it holds these paths with these counts. */
    private fun sendQueueUntil(vararg expected: Pair<String, Int>) {
        QueueManager.instance.uploadQueue()
        // The comparison covers order as well as counts. For example, ("ok" to 3, "fail" to 2)
        // also proves that the failed head moved behind the other request.
        waitUntil { queue().map { it.url!!.substringAfterLast('/') to it.countDownDelete } == expected.toList() }
    }

    @Test
    fun savedRequestsAreConfirmedThenSentInOrderOnResume() {
        // The header JSON becomes request headers. The confirmation is evaluated JavaScript, not a
        // loaded URL.
        native.saveDataOffline(server.url("/orders").toString(), "POST", """{"Authorization":"Bearer t"}""", """{"id":1}""")
        assertEquals("javascript:onSaveOfflineSuccess('success')", shadowOf(webView).lastEvaluatedJavascript)
        native.saveDataOffline(server.url("/orders/1").toString(), "PUT", "", "[1,2]")
        assertEquals("javascript:onSaveOfflineSuccess('success')", shadowOf(webView).lastEvaluatedJavascript)
        assertEquals(2, queue().size)

        controller.recreate() // as a rotation does; the new activity resumes
        // A request count of 2 with an empty queue means that resuming sent both requests and both
        // succeeded.
        waitUntil { server.requestCount == 2 && queue().isEmpty() }

        // takeRequest returns requests in arrival order, so these checks also prove that the saved
        // order was kept.
        val first = server.takeRequest()
        assertEquals("POST /orders", "${first.method} ${first.path}")
        assertEquals("Bearer t", first.getHeader("Authorization"))
        assertEquals("""{"id":1}""", first.body.readUtf8())
        val second = server.takeRequest()
        assertEquals("PUT /orders/1", "${second.method} ${second.path}")
        assertEquals("[1,2]", second.body.readUtf8())
    }

    @Test
    fun failedHeadMovesToTheTailWithOneLessTryAndIsDroppedAfterItsLast() {
        native.saveDataOffline(server.url("/fail").toString(), "GET", "", null)
        native.saveDataOffline(server.url("/ok").toString(), "DELETE", "", null)

        // Trace: send 1 fails /fail, which moves behind /ok with 2 tries, and that send stops.
        // Send 2 succeeds with /ok and fails /fail down to 1. Send 3 fails it to 0, which drops
        // it. That makes four requests in all.
        sendQueueUntil("ok" to 3, "fail" to 2)
        sendQueueUntil("fail" to 1) // /ok succeeds, and the next send fails /fail again
        sendQueueUntil()
        assertEquals(4, server.requestCount)
    }

    @Test
    fun thrownErrorDropsTheHeadAndSendsTheNext() {
        // An unparsable URL throws before any request is made, so it is dropped at once and the
        // same send carries on to /ok.
        native.saveDataOffline("not a url", "GET", "", null)
        native.saveDataOffline(server.url("/ok").toString(), "GET", "", null)

        QueueManager.instance.uploadQueue()
        waitUntil { server.requestCount == 1 && queue().isEmpty() }
        assertEquals("/ok", server.takeRequest().path)
    }

    /** Holds each request at the server until the test lets it go; the first arrival is awaited. */
    private fun holdRequests(send: () -> Unit): CountDownLatch {
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                arrived.countDown()
                // The server thread blocks here, keeping the call in flight until the latch is
                // released.
                release.await()
                return MockResponse().setBody(success)
            }
        }
        send()
        // Runs whatever the send posted to the main looper before waiting for the first request to
        // arrive.
        idle()
        arrived.await(10, TimeUnit.SECONDS)
        return release
    }

    @Test
    fun aRequestSavedDuringACallIsSentNextAndACancelledCallKeepsItsRequest() {
        native.saveDataOffline(server.url("/first").toString(), "GET", "", null)
        val release = holdRequests { QueueManager.instance.uploadQueue() }
        // Saved while /first is still at the server, yet it must be sent after /first returns and
        // then leave the queue.
        native.saveDataOffline(server.url("/second").toString(), "GET", "", null)
        release.countDown()
        waitUntil { server.requestCount == 2 && queue().isEmpty() }

        // Closing the app while a request is out keeps it for the next start
        native.saveDataOffline(server.url("/held").toString(), "GET", "", null)
        val held = holdRequests { QueueManager.instance.uploadQueue() }
        // The activity is destroyed while /held is at the server. Its answer arrives afterwards
        // and must not remove it from the saved queue.
        controller.destroy()
        held.countDown()
        // The real sleep gives the HTTP callback thread time to finish before the queue is read.
        Thread.sleep(500)
        idle()
        assertEquals(listOf("held"), queue().map { it.url!!.substringAfterLast('/') })
    }

    @Test
    fun nothingIsSentOfflineAndTheQueueGoesWhenTheNetworkComesBack() {
        setOnline(false)
        native.saveDataOffline(server.url("/ok").toString(), "GET", "", null)
        // Resuming while offline sends nothing.
        controller.pause().resume()
        idle()
        assertEquals(0, server.requestCount)

        // The network is back as the app resumes: both start a send, and the request goes once
        setOnline(true)
        controller.pause().resume()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // Robolectric delivers no network callbacks by itself, so the test calls onAvailable on
        // every registered one.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        waitUntil { server.requestCount == 1 && queue().isEmpty() }
        server.takeRequest()
        // No second request arrives within 300 ms, so the two overlapping sends did not send the
        // request twice.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun errorBodiesBecomeTheModelAndAnythingElseFail() {
        // Three cases: an error with a JSON body, an empty 204 success, and an error body that is
        // not JSON.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path == "/json") {
                MockResponse().setResponseCode(404).setBody("""{"statusCode":404,"message":"gone","status":"Error","data":{"id":7}}""")
            } else if (request.path == "/empty") {
                MockResponse().setResponseCode(204)
            } else {
                MockResponse().setResponseCode(502).setBody("Bad gateway")
            }
        }
        val model = BasicRepository().getData(server.url("/json").toString(), "")
        // The error body's fields fill the model, and its data object comes back as raw JSON in
        // text.
        assertEquals(listOf<Any?>(404, "gone", "Error", """{"id":7}"""), listOf(model.statusCode, model.message, model.status, model.text))

        val failed = BasicRepository().getData(server.url("/html").toString(), "")
        // A body that is not JSON gives statusCode 500 and status "Fail", with no data.
        assertEquals(listOf<Any?>(500, "Fail"), listOf(failed.statusCode, failed.status))
        assertNull(failed.data)

        // A success with no body is not sent again
        val body = RequestBody.create(MediaType.parse("application/json"), "{}")
        BasicRepository().postData(server.url("/empty").toString(), "", body)
        BasicRepository().putData(server.url("/empty").toString(), "", body)
        // Four requests means that each empty 204 write was sent exactly once.
        assertEquals(4, server.requestCount)
    }
}
