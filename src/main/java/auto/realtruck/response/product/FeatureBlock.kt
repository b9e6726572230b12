/*
 * Groups content text, an Image and a title for one feature.
 */
package auto.realtruck.response.product

data class FeatureBlock(
    val content: String,
    val image: Image,
    val title: String
)
