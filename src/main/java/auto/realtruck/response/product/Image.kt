/*
 * Describes an image by its filename, key and title strings.
 */
package auto.realtruck.response.product

data class Image(
    val filename: String,
    val key: String,
    val title: String
)
