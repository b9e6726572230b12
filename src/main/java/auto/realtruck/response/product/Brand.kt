/*
 * A brand as two non-null strings: its name and its slug.
 */
package auto.realtruck.response.product

data class Brand(
    val name: String,
    val slug: String
)
