/*
 * Pairs a gallery filename with a key string.
 */
package auto.realtruck.response.product

data class Gallery(
    val filename: String,
    val key: String
)
