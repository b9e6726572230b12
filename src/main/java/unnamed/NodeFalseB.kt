/*
 * A predicate that ignores its node and always answers false.
 */
package unnamed

import org.w3c.dom.Node

internal object NodeFalseB : (Node) -> Boolean {
    override fun invoke(node: Node) = false
}
