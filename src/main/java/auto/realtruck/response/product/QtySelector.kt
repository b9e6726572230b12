/*
 * Pairs a default integer quantity with a flag saying whether the quantity selector is enabled.
 */
package auto.realtruck.response.product

data class QtySelector(
    val default: Int,
    val enabled: Boolean
)
