/*
 * Pairs a name string with a Params object holding level and product-line values.
 */
package auto.realtruck.response.product

data class UrlData(
    val name: String,
    val params: Params
)
