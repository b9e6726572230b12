/*
 * Walks a remote order-controls drill-down API, starting from a year, and collects the products it
 * reaches. `auto` posts the selections gathered so far and recurses on each offered option until a
 * response holds a product. `product` parses that response into a `Product` and records the
 * selection path under its SKU in the shared `options` map. `main` must run the walk first, then
 * merge every recorded path into the product's vehicle list and extra specs. It then builds base
 * and variant rows and writes a spreadsheet.
 */
package auto.realtruck

import auto.realtruck.response.options.Option
import auto.realtruck.response.options.RealTruckOptionsResponse
import auto.realtruck.response.product.RealTruckProductResponse
import com.google.gson.Gson
import org.jsoup.Connection
import util.CarUtil
import util.SQLiteCacheManager
import util.Util
import util.parser.Product
import util.parser.Writer

object RealTruckCom {
    private var rawProducts: MutableCollection<Product> = mutableSetOf()
    private val options: MutableMap<String, MutableList<Map<String, Option>>> = mutableMapOf()

    private fun product(rawData: String, payload: Map<String, Option>) {
        val data = Gson().fromJson(rawData, RealTruckProductResponse::class.java).product
        val sku = data.sku
        // Every path that reaches the same SKU is appended, so the merge in `main` sees all
        // fitments for that SKU.
        options.computeIfAbsent(sku) { mutableListOf() }.add(payload)
        // Year, make and model are removed here, so only the other selections become spec text.
        val additional = payload.filter { !arrayOf("year", "makeSlug", "modelSlug").contains(it.key) }.map { it.key to it.value.text }
        val specs: MutableMap<String, String> = additional.toMap().toMutableMap()
        specs["mpn"] = data.mpn
        specs["google_product_id"] = data.googleProductId
        data.installation.videos.forEachIndexed { index, video -> specs["install_video ${index + 1}"] = "https://youtu.be/${video.id}" }
        data.installation.files.forEachIndexed { index, file -> specs["install_file ${index + 1}"] = "https://realtruck.com/${file.filename}" }
        specs["warranty_full"] = data.warranty.content
        // The spec sheet is added after the fixed keys, so an entry with the same name overwrites
        // them.
        specs.putAll(data.specSheet.map { it.key to it.value }.toMap())
        specs["Features"] = data.features.content
        val product = Product(data.name, "", "", data.description.main, "", "", data.sku, "", false, specs, "https://realtruck.com/p/${data.productLineSlug}")
        CarUtil.setCarImages(product, data.gallery.map { "https://realtruck.com/production/${it.key}/r/1024x768/${it.filename}" })
        rawProducts.add(product)
    }

    private fun auto(type: String, payload: Map<String, Option>) {
        val rawData = with(Util) {
            val connection = "https://uwp.thiecommerce.com/uwp-v3/channels/CHANNEL_ID/ordercontrols/${type}".connect()
                    .method(Connection.Method.POST)
                    .requestBody(payload.entries.associate { it.key to it.value.value() }.toJson())
                    .anyContentType()
                    .accept("application/json")
                    .contentType("application/json")
            // The cache name combines the type with each selection's slug, or its text when the
            // slug is null, so each distinct path gets its own cached response.
            connection.setCacheFilename(SQLiteCacheManager.generateUniqueFilename("${type}_${payload.values.joinToString { it.slug ?: it.text }}"))
            connection.executeCached().second
        }
        // A plain substring check decides whether this is a leaf product or another level to drill
        // into.
        if (rawData.contains("\"product\"")) {
            product(rawData, payload)
            return
        }
        Gson().fromJson(rawData, RealTruckOptionsResponse::class.java).let {
            // Only the first three options of each level are followed, so a walk of depth d
            // reaches at most 3^d leaves.
            it.drill.options.take(3).forEach { option ->
                auto(type, payload + (it.drill.type to option))
            }
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        auto("undercover-elite-lx-tonneau-cover", mapOf("year" to Option("2024", "2024")))
        // Only the first `Product` per SKU is kept, but `options` still holds every path for that
        // SKU.
        rawProducts = rawProducts.distinctBy { it.sku }.toMutableList()
        rawProducts.map { pr ->
            options[pr.sku]!!.forEach { payloadMap ->
                val auto = "${payloadMap["year"]!!.text}||${payloadMap["makeSlug"]!!.text}||${payloadMap["modelSlug"]!!.text}"
                val additional = payloadMap.filter { !arrayOf("year", "makeSlug", "modelSlug").contains(it.key) }.map { it.key to it.value.text }
                with(CarUtil) { pr.auto += auto }
                additional.forEach {
                    // The stored value is parsed as a set, extended and written back, so repeated
                    // selections appear once.
                    val current = CarUtil.fromCarString(pr.specs.getOrDefault(it.first, "")).toMutableSet()
                    current += it.second
                    pr.specs[it.first] = CarUtil.toCarString(current)
                }
            }
        }
        val products = rawProducts
                .groupBy { it.link }
                .values
                .map {
                    // Within one link, rows are grouped by the "auto" and "bedSlug" spec values
                    // joined by "|"; a missing value appears as "null".
                    it.groupBy { pr -> listOf(pr.specs["auto"], pr.specs["bedSlug"]).joinToString("|") }
                            .values
                            .map { bedTypeProducts ->
                                listOf(
                                        // the base row gets its own specs map so the variant marks below don't touch it
                                        bedTypeProducts.first().copy(specs = bedTypeProducts.first().specs.toMutableMap()).apply { specs["Тип строки"] = "product" },
                                        *bedTypeProducts.onEach { p -> p.specs["Тип строки"] = "variant" }.toTypedArray()
                                )
                            }
                }
                .flatten()
                .flatten()
        products.forEach {
            // Both name columns get the same placeholder built from the SKU.
            it.specs["Наименование товара (en_US)"] = "test name ${it.sku}"
            it.specs["Наименование товара"] = "test name ${it.sku}"
        }
        Writer.forCars().writeXlsx("real", products)
    }
}
