/*
 * Holds two integers, max and min, for the base price.
 */
package auto.realtruck.response.product

data class BasePrice(
    val max: Int,
    val min: Int
)
