/*
 * Holds a list of Option values together with a type string.
 */
package auto.realtruck.response.options

data class Drill(
    val options: List<Option>,
    val type: String
)
