/*
 * Holds a single string, main, for the description text.
 */
package auto.realtruck.response.product

data class Description(
    val main: String,
)
