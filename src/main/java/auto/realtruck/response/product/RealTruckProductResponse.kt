/*
 * Top-level wrapper whose only field is one non-null Product.
 */
package auto.realtruck.response.product

data class RealTruckProductResponse(
    val product: Product
)
