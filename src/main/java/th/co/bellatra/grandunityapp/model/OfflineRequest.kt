package th.co.bellatra.grandunityapp.model

/**
 * A request that the page asked to send later; countDownDelete is how many more failed tries
 * re-queue it before it is dropped.
 */
data class OfflineRequest(
    val url: String?,
    val method: String?,
    val header: String?,
    val body: String?,
    val countDownDelete: Int = 3,
)
