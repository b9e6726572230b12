/*
 * Wraps a single Drill value as the top-level options response.
 */
package auto.realtruck.response.options

data class RealTruckOptionsResponse(
    val drill: Drill
)
