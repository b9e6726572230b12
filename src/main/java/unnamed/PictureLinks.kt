/*
 * Takes each child named picture, formats it with PictureSuffix, and joins the results with
 * semicolons.
 */
package unnamed

import org.w3c.dom.Node
import util.Util

internal object PictureLinks : (Node) -> String {
    override fun invoke(response: Node): String = Util.toList(response.childNodes).filter {
        it.nodeName == "picture"
    }.joinToString(";", transform = PictureSuffix)
}
