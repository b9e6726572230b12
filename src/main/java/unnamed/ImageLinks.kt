/*
 * Takes the image_link and additional_image_link children in document order, passes each one's
 * text through Util.remove with a newline, trims it, and joins the results with semicolons.
 */
package unnamed

import org.w3c.dom.Node
import util.Util

internal object ImageLinks : (Node) -> String {
    override fun invoke(it: Node): String = Util.toList(it.childNodes).filter {
        it.nodeName == "additional_image_link" ||
                it.nodeName == "image_link"
    }.map {
        with(Util) { it.textContent.remove("\n") }.trim()
    }.joinToString(";")
}
