/*
 * Wraps warranty text in a single non-null string field.
 */
package auto.realtruck.response.product

data class Warranty(
    val content: String
)
