/*
 * Describes a file by its filename, folder and title strings.
 */
package auto.realtruck.response.product

data class File(
    val filename: String,
    val folder: String,
    val title: String
)
