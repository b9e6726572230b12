/*
 * Pairs an optional slug with text, and value() returns the slug when it is non-null and the text
 * otherwise.
 */
package auto.realtruck.response.options

data class Option(
    val slug: String?,
    val text: String
) {
    fun value() = slug ?: text
}
