/*
 * Holds two flags: free-shipping eligibility and whether the item ships as freight.
 */
package auto.realtruck.response.product

data class Shipping(
    val isEligibleFreeShipping: Boolean,
    val isFreight: Boolean
)
