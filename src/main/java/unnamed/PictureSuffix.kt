/*
 * Adds "&.jpg" when the text already contains '?' and "?.jpg" otherwise, so "a?x" gives "a?x&.jpg"
 * and "a" gives "a?.jpg".
 */
package unnamed

import org.w3c.dom.Node

internal object PictureSuffix : (Node) -> CharSequence {
    override fun invoke(n: Node): CharSequence = n.textContent.let {
        if (it.contains('\u003F')) it + "&.jpg" else it + "\u003F.jpg"
    }
}
