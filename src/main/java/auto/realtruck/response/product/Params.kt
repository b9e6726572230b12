/*
 * Carries four non-null strings: the values lvl0, lvl1 and lvl2 plus a product line.
 */
package auto.realtruck.response.product

data class Params(
    val lvl0: String,
    val lvl1: String,
    val lvl2: String,
    val productLine: String
)
