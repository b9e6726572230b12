/*
 * Reports whether any product in the given list has a link equal to the tested string.
 */
package rozetka

import util.parser.Product

private class ProductLinkCheck(private val res: List<Product>) : (String) -> Boolean {
    override fun invoke(linkCheck: String) = res.any { it.link == linkCheck }
}
