/*
 * Maps a parsed product to its sku field, unchanged.
 */
package unnamed

import util.parser.Product

internal object ExcelToXmlSku : (Product) -> String {
    override fun invoke(p: Product): String = p.sku
}
