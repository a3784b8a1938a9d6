// Stand-in for PRDownloader (com.mindorks.android:prdownloader), which no registry here serves,
// with only the members that MainActivity calls. It really downloads the URL over HTTP into
// dirPath/fileName on a background thread and reports progress, completion and errors on the
// main thread.
package com.downloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object PRDownloader {

    @JvmStatic
    fun initialize(context: Context) {
        // Nothing to set up: each request opens its own connection
    }

    @JvmStatic
    fun download(url: String?, dirPath: String, fileName: String) = DownloadRequestBuilder(url, dirPath, fileName)
}

class DownloadRequestBuilder(private val url: String?, private val dirPath: String, private val fileName: String) {
    fun build() = DownloadRequest(url, dirPath, fileName)
}

class DownloadRequest(private val url: String?, private val dirPath: String, private val fileName: String) {

    private var onStartOrResumeListener: OnStartOrResumeListener? = null
    private var onProgressListener: OnProgressListener? = null

    fun setOnStartOrResumeListener(listener: OnStartOrResumeListener) = apply { onStartOrResumeListener = listener }

    // A request here is never paused or cancelled, so these listeners are never called
    fun setOnPauseListener(listener: OnPauseListener) = this

    fun setOnCancelListener(listener: OnCancelListener) = this

    fun setOnProgressListener(listener: OnProgressListener) = apply { onProgressListener = listener }

    /**
     * In this stub start returns nothing, whereas the library's start returns the download id used
     * to pause, resume or cancel the download.
     */
    fun start(listener: OnDownloadListener) {
        val main = Handler(Looper.getMainLooper())
        main.post { onStartOrResumeListener?.onStartOrResume() }
        thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
                val totalBytes = connection.contentLengthLong
                File(dirPath).mkdirs()
                connection.inputStream.use { input ->
                    File(dirPath, fileName).outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var currentBytes = 0L
                        var read = input.read(buffer)
                        while (read >= 0) {
                            output.write(buffer, 0, read)
                            currentBytes += read
                            val progress = Progress(currentBytes, totalBytes)
                            main.post { onProgressListener?.onProgress(progress) }
                            read = input.read(buffer)
                        }
                    }
                }
                main.post { listener.onDownloadComplete() }
            } catch (e: Exception) {
                main.post { listener.onError(Error(e.toString())) }
            }
        }
    }
}

class Progress(val currentBytes: Long, val totalBytes: Long)

data class Error(val reason: String)

fun interface OnStartOrResumeListener {
    fun onStartOrResume()
}

fun interface OnPauseListener {
    fun onPause()
}

fun interface OnCancelListener {
    fun onCancel()
}

fun interface OnProgressListener {
    fun onProgress(progress: Progress)
}

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error?)
}
