/*
 * One product's features as a single content string, kept unparsed.
 */
package auto.realtruck.response.product

data class Features(
    val content: String
)
