/*
 * Holds two integers, max and min, for the actual price.
 */
package auto.realtruck.response.product

data class ActualPrice(
    val max: Int,
    val min: Int
)
