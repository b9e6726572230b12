/*
 * Ignores the document and always returns an empty node list.
 */
package unnamed

import org.w3c.dom.Document
import org.w3c.dom.Node

internal object EmptyNodeList : (Document) -> List<Node> {
    override fun invoke(document: Document) = emptyList<Node>()
}
