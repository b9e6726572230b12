/*
 * Describes a video by integer duration, id, Thumbnail, title, type and upload date string.
 */
package auto.realtruck.response.product

data class Video(
    val duration: Int,
    val id: String,
    val thumbnail: Thumbnail,
    val title: String,
    val type: String,
    val uploadDate: String
)
