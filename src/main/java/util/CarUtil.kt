package util

import util.parser.Product

/** Vehicles and other multi-valued car specs, kept in one spec string. */
object CarUtil {
    private const val SEPARATOR = ";"

    fun setCarImages(product: Product, images: Collection<String>) {
        product.images = images.distinct().joinToString(SEPARATOR)
    }

    fun fromCarString(value: String): List<String> = value.split(SEPARATOR).filter { it.isNotBlank() }

    fun toCarString(values: Collection<String>): String = values.joinToString(SEPARATOR)

    /** The vehicles a product fits, kept in specs["auto"]. */
    var Product.auto: List<String>
        get() = fromCarString(specs["auto"] ?: "")
        set(value) {
            specs["auto"] = toCarString(value.distinct())
        }
}
