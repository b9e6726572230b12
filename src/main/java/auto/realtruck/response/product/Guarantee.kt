/*
 * Groups a list of Item values under a title string.
 */
package auto.realtruck.response.product

data class Guarantee(
    val items: List<Item>,
    val title: String
)
