/*
 * Ignores the given node and always returns an empty string.
 */
package unnamed

import org.w3c.dom.Node

internal object EmptyNodeText : (Node) -> String {
    override fun invoke(node: Node) = ""
}
