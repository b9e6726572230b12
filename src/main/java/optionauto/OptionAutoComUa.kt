/*
 * Scrapes the optionauto.com.ua catalogue into an XML feed. links() pages through a JSON-RPC
 * catalogue method for a fixed list of category ids and builds item page URLs. product() reads
 * each page's embedded JSON, then asks the same API for stock and prices. The Writer gives every
 * product an offer id that is cached by link in sku.json, so the ids stay stable from run to run.
 */
package optionauto

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jsoup.Connection
import util.Util
import util.Util.accept
import util.Util.castTo
import util.Util.contentType
import util.Util.htmlFirst
import util.Util.largeBody
import util.Util.toJson
import util.parser.Collector
import util.parser.Product
import util.parser.Writer
import kotlin.random.Random
import kotlin.random.nextInt

object OptionAutoComUa {
    @JvmStatic
    fun main(args: Array<String>) {
        val links = links()

        // Each URL yields exactly one Product, so the collector gets one-element lists.
        val collector = Collector<String, Product>({ url ->
            listOf(product(url))
        })
        // A link already in the cache reuses its old id. A new link gets the sku plus a random
        // 7-digit and a random 3-digit number, so sku "AB1" with 4821937 and 512 gives
        // "AB14821937_512".
        Writer().offerID {
            if (it.link in linkToOfferId) {
                println("from cache")
                linkToOfferId[it.link]!!
            } else (it.sku + Random.nextInt(1000000..9999999) + "_" + Random.nextInt(100..999)).also { value ->
                linkToOfferId[it.link] = value
            }
        }.writeXml("option.xml", collector.collectProducts(links), listOf("stock_quantity", "vendor"))
        // This runs after writeXml so that ids created while writing are saved for the next run.
        Util.writeFile(linkToOfferId.toJson(), "sku.json")
    }
 
    /**
     * This is loaded when the object initialises, before main's body runs, with "{}" as the
     * fallback text, so it starts as an empty map when nothing is stored.
     */
    private val linkToOfferId: MutableMap<String, String> = Gson().fromJson(Util.readString("sku.json", "{}"), object : TypeToken<Map<String, String>>() {}.type)

    /**
     * Every JSON-RPC call is a POST of JSON text to one endpoint and goes through get, so failures
     * are retried.
     */
    private fun apiRequest(data: String): String = get(
        Util.connect("http://optionauto.com.ua/API/catalog")
            .method(Connection.Method.POST)
            .requestBody(data)
            .ignoreContentType(true)
            .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Safari/537.36")
            .contentType("application/json")
            .accept("application/json")
            .largeBody()
    )

    fun product(link: String): Product {
        val html = Util.gget(link, true)
        // The item page carries its state as JSON in script#data, and everything used below lives
        // under its "vue_data" key.
        val data = Gson().fromJson<Map<String, *>>(
            html.htmlFirst("script#data"),
            object : TypeToken<Map<String?, Any?>?>() {}.type
        ).get("vue_data").castTo<Map<String, *>>()
        val item = data.get("item").castTo<Map<String, *>>()
        val artId = item.get("art_id").toString()
        // Stock is fetched separately. The "result" map is keyed by article id, and each value is
        // a list of stock entries.
        val stockResponse = apiRequest(
            mapOf(
                "id" to 1,
                "jsonrpc" to "2.0",
                "method" to "get_substitutes_stock",
                "params" to mapOf(
                    "art_id" to artId
                )
            ).toJson()
        )
        val stockData = Gson().fromJson<Map<String, *>>(
            stockResponse,
            object : TypeToken<Map<String?, Any?>?>() {}.type
        )["result"] as? Map<*, *>

        // first stock entry for the item's own article
        val avail = stockData
            ?.castTo<Map<Any?, *>>()
            ?.get(item.get("art_id"))
            ?.castTo<List<Map<String, *>>>()
            ?.firstOrNull()

        val images = data.get("photos").castTo<Iterable<*>>().map { element ->
            val img = element as Map<String, *>
            // For example, remote_path "/img/p/" and link "/1.jpg" give "img/p/original/1.jpg",
            // which gets the site prefix because it lacks "http". The set drops duplicate photos
            // and keeps their order.
            val path = img.get("remote_path").castTo<String>().trim('/') + "/original" + img.get("link")
            if (!path.startsWith("http")) "http://optionauto.com.ua/" + path else path
        }.toMutableSet()

        // This takes the lowest price among the article's stock entries, so prices 120.5 and 98
        // give "98.0". It gives "" when there is no result or no entry has a price.
        val price = stockData
            ?.get(artId)
            ?.castTo<List<Map<String, *>>>()
            ?.mapNotNull {
                if (it.containsKey("price")) it.get("price").toString().toDouble()
                else null
            }?.minOrNull()?.toString() ?: ""

        // The name joins brand and code with no space between them. The category comes from the
        // first catalog_info entry's breadcrumbs, with spaces trimmed around each "/", so "Engine
        // / Filters " becomes "Engine/Filters".
        return Product(
            item.get("brand_name").castTo<String>() + item.get("code") + ' ' + item.get("description"),
            data.get("catalog_info").castTo<Map<String, *>>().values.first()
                .castTo<Map<String, *>>()
                .get("breadcrumbs")
                .castTo<CharSequence>().split('/')
                .joinToString("/") { it.trim() },
            images.joinToString(";"),
            item.get("description").castTo<String>(),
            price,
            "",
            "",
            "",
            (avail?.get("qty")?.castTo<Number?>()?.toInt() ?: 0) > 0,
            mutableMapOf(
                "stock_quantity" to (avail?.get("qty")?.toString() ?: "0"),
                "штрикоды" to data.get("barcodes").castTo<Iterable<Map<String, *>>>()
                    .map { it.get("barcode") as String? }
                    .joinToString(", "),
                "vendor" to item.get("brand_name").castTo<String>()
            ),
            link
        )
    }

    private fun finalCats(data: Map<String, *>): Collection<String> {
        val sub: List<Map<String, *>> = data.get("sub_categories").castTo()
        if (sub.isEmpty()) return listOf(data["id"].castTo())

        return sub.map { finalCats(it) }.flatten()
    }

    // retries until the request succeeds
    private fun get(con: Connection): String {
        while (true) {
            try {
                return con.execute().body()
            } catch (e: Exception) {
                Util.print(e)
            }
        }
    }

    private fun links(): Collection<String> {
        val ans = ArrayList<String>()
        val cats = listOf(
            "139",
            "131",
            "111",
            "110",
            "291",
            "119",
            "118",
            "82",
            "80",
            "88",
            "84",
            "87",
            "86",
            "85",
            "83",
            "2",
            "11",
            "202"
        )
        for (cat in cats) {
            // A category is read at most 100 pages deep, and the loop stops at the first page with
            // no articles.
            for (i in 1..100) {
                Util.print(i)
                val data = mutableMapOf<String, Any?>(
                    "jsonrpc" to "2.0",
                    "method" to "get_catalog_category_parts",
                    "params" to mapOf(
                        "id" to cat,
                        "page" to i.toString(),
                        "search" to "",
                        "params" to emptyMap<String, Any?>(),
                        "submodel" to null,
                    ),
                    "id" to "1"
                )
                val res = Gson().fromJson<Map<String, *>>(
                    apiRequest(
                        data.toJson()
                    ), object : TypeToken<Map<String?, Any?>?>() {}.type
                )["result"]
                    .castTo<Map<String, Any?>>()["articles"]
                    .castTo<List<Map<String, *>>>()
                if (res.isEmpty()) break

                ans.addAll(res.map {
                    "http://optionauto.com.ua/catalog/item/${it["clear_brand_name"]}/${it["clear_code"]}"
                })
            }
        }
        // distinct drops links that show up on more than one page or category and keeps the order
        // in which each first appeared.
        return ans.distinct()
    }
}
