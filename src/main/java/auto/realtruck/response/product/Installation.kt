/*
 * Groups installation text content with its non-null lists of File and Video entries.
 */
package auto.realtruck.response.product

data class Installation(
    val content: String,
    val files: List<File>,
    val videos: List<Video>
)
