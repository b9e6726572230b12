/*
 * Holds one size row as text: id, item, position, name, value and quantity.
 */
package unnamed

data class WriteXmlSpecialSize(val id: String, val item: String, val position: String, val name: String, val value: String, val qty: String)
