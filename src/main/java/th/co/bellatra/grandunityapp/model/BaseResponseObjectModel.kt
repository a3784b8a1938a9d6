/*
 * Response envelope whose fields all start null, with data holding a payload of type T.
 */
package th.co.bellatra.grandunityapp.model

class BaseResponseObjectModel<T> {
    var statusCode: Int? = null
    var status: String? = null
    var message: String? = null
    var text: String? = null
    var data: T? = null
}
