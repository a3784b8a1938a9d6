/*
 * Extracts a zip archive into a folder on disk, creating folders for directory entries and for the
 * parents of file entries. The archive and each entry's streams are closed by use even when a
 * write throws.
 */
package th.co.bellatra.grandunityapp.utils

import java.io.File
import java.util.zip.ZipFile

object ZipManager {

    /**
     * Writes every entry of the zip under targetFolder, making folders as needed. A file that is
     * not a zip throws.
     */
    fun unzip(zipFile: String, targetFolder: String) {
        ZipFile(zipFile).use { zip ->
            for (entry in zip.entries()) {
                val file = File(targetFolder, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    // A file already at that path is overwritten.
                    zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
                }
            }
        }
    }
}
