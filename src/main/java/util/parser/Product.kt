package util.parser

/**
 * One collected product. After [movePrices], price holds the regular price and oldPrice the sale
 * price, the order that the writers expect.
 */
data class Product(
    val title: String,
    val category: String,
    var images: String,
    val description: String,
    var price: String,
    var oldPrice: String,
    val sku: String,
    val barcode: String,
    val available: Boolean,
    val specs: MutableMap<String, String>,
    val url: String,
) {
    val link: String get() = url

    /** Colour index (POI IndexedColors) of this product's spreadsheet row, or null for none. */
    var highlightColor: Short? = null

    /** A product read as new price and old price becomes regular price first, sale price second. */
    fun movePrices(): Product {
        if (oldPrice.isNotBlank()) price = oldPrice.also { oldPrice = price }
        return this
    }
}
