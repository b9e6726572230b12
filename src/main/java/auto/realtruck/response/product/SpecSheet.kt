/*
 * One spec-sheet entry: a key and its value, both non-null strings.
 */
package auto.realtruck.response.product

data class SpecSheet(
    val key: String,
    val value: String
)
