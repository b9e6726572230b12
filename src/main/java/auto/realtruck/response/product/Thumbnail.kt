/*
 * Holds a thumbnail's file name together with its key string.
 */
package auto.realtruck.response.product

data class Thumbnail(
    val filename: String,
    val key: String
)
