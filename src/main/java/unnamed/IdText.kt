/*
 * Returns the text of the node's first child named id, and throws NoSuchElementException if there
 * is none.
 */
package unnamed

import org.w3c.dom.Node
import util.Util

internal object IdText : (Node) -> String {
    override fun invoke(node: Node): String
            = Util.toList(node.childNodes).first { it.nodeName == "id" }.textContent
}
