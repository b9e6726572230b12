/*
 * Holds one item's graphic type, display text and tooltip, all as non-null strings.
 */
package auto.realtruck.response.product

data class Item(
    val graphicType: String,
    val text: String,
    val toolTip: String
)
