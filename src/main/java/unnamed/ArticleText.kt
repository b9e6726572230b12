/*
 * Gives the node's children and the name "article" to Util.textFirst, and throws if it returns
 * null.
 */
package unnamed

import org.w3c.dom.Node
import util.Util

internal object ArticleText : (Node) -> String {
    override fun invoke(it: Node): String = Util.textFirst(it.childNodes, "article")!!
}
