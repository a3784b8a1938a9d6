/*
 * Downloads an image with Glide and saves it as a JPEG in a KFCare folder under DCIM, showing a
 * toast for the outcome. loadAndSaveImage checks the URL, and Glide later delivers the bitmap to
 * saveBitmap. On Android Q and later, saveBitmap writes through a MediaStore entry. On older
 * versions, it writes a file directly.
 */
package th.co.bellatra.grandunityapp.extensions

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.URLUtil
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import th.co.pirsquare.kfcareapp.R
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Calendar

fun Context.loadAndSaveImage(url: String?) {
    // Check if is a valid url
    if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
        // A null url fails both checks and also ends here.
        Toast.makeText(this, getString(R.string.message_error_url), Toast.LENGTH_LONG).show()
        return
    }

    // Glide loads asynchronously, so this function returns before the save happens; the toasts are
    // shown from the callback.
    Glide.with(this)
        .asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(
                resource: Bitmap,
                transition: Transition<in Bitmap>?
            ) {
                val isSuccess = saveBitmap(resource)
                if (isSuccess) {
                    Toast.makeText(
                        this@loadAndSaveImage,
                        getString(R.string.message_save_image_success),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        this@loadAndSaveImage,
                        getString(R.string.message_error_save_image),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                // Nothing is held that needs releasing.
            }
        })
}

fun Context.saveBitmap(bitmap: Bitmap): Boolean {
    var imageOutStream: OutputStream? = null
    var mediaUri: Uri? = null
    var result = false
    try {
        // The suffix is epoch milliseconds, so two saves within the same millisecond get the same
        // name.
        val fileName = "kfcare_" + Calendar.getInstance().time.time
        imageOutStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/KFCare")
            }

            val resolver = this.contentResolver
            // insert can return null; then no stream opens, result stays false and nothing is
            // written.
            mediaUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

            mediaUri?.let { resolver.openOutputStream(it) }
        } else {
            val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .toString() + File.separator + "KFCare"

            val fileDirectory = File(directory)
            if (!fileDirectory.exists()) {
                // mkdir creates only the last folder, and its result is not checked; a failure
                // shows up as an exception from FileOutputStream.
                fileDirectory.mkdir()
            }

            val file = File(directory, "$fileName.jpg")
            FileOutputStream(file)
        }

        // use closes the stream even when compress throws; a null stream counts as failure. The
        // JPEG is written at quality 80.
        result = imageOutStream?.use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream).also { stream.flush() }
        } ?: false
    } catch (e: Exception) {
        // Any exception leaves result false, which triggers the cleanup below.
        e.printStackTrace()
    }

    // A failed save leaves no empty entry in the gallery
    if (!result) mediaUri?.let { contentResolver.delete(it, null, null) }

    return result
}
