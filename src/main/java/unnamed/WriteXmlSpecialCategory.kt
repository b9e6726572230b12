/*
 * Holds one category's name, its optional parent reference and its identifier.
 */
package unnamed

data class WriteXmlSpecialCategory(val name: String, val parent: String?, val id: String)
