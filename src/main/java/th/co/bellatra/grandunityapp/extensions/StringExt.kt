/*
 * Pulls the scheme and host out of a URL string, or its query parameters into a map.
 */
package th.co.bellatra.grandunityapp.extensions

import android.net.Uri
import java.net.URL

fun String.convertToBaseURL(): String {
    val url = URL(this)
    // The port and path are dropped. A string with no scheme makes URL throw.
    return String.format("%s://%s/", url.protocol, url.host)
}

fun String.convertToQueryMap(): Map<String, String> {
    val map = HashMap<String, String>()
    val uri = Uri.parse(this)
    val names = uri.queryParameterNames
    for (name in names) {
        // A repeated name keeps only its first value, and a missing value becomes an empty string.
        val value = uri.getQueryParameter(name).orEmpty()
        map[name] = value
    }
    return map
}
