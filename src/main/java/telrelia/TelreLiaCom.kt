/*
 * Builds a product XML feed from scraped telrelia.com pages. offerLinks keeps the URLs of store
 * offers whose ids are listed as available. Collector runs product on each URL, and product calls
 * single on the page and on each of its model variants. main then downloads each product's images,
 * converts them to local JPEG files and replaces the image list with their served URLs before
 * writing ru.xml.
 */
package telrelia

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicInteger
import org.jsoup.nodes.Document
import util.Util
import util.Util.addParent
import util.Util.connect
import util.Util.eachHtml
import util.Util.filterNotBlank
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.ignoreContentType
import util.Util.largeBody
import util.Util.mapAsync
import util.Util.ownTextFirst
import util.Util.remove
import util.Util.specs
import util.Util.src
import util.Util.substringAfter
import util.Util.textFirst
import util.Util.toList
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object TelreLiaCom {

    /**
     * The LinkedHashSet keeps the offers' order and drops repeated URLs; offers whose id is not
     * listed are removed only from the in-memory document.
     */
    private fun offerLinks(): Collection<String> {
        val availableSku = Util.readLines("x")
        val xml = Util.readXml("store_in_ua.xml")
        val links = LinkedHashSet<String>()
        val offers = xml.getElementsByTagName("offers").item(0)
        xml.getElementsByTagName("offer").toList().forEach {
            // Every offer needs an id attribute, since a missing one gives null and throws here.
            if (!availableSku.contains(it.attributes.getNamedItem("id").textContent))
                offers.removeChild(it)
            else
                links.add(it.childNodes.toList().first { it.nodeName == "url" }.textContent.replace(".com/", ".com/ru/"))
        }
        return links
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val links = offerLinks()

        val imagesDir = File("images")
        imagesDir.mkdir()

        val writer = Writer()
        writer.offerID { it.sku }
        val collector = Collector(::product)
        val items = collector.collectProducts(links)
        items.forEach { pr ->
            val index = AtomicInteger()
            pr.images = pr.images.split(';').mapAsync(4) {
                // For SKU ABC, the second image taken gets images/ABC_2.
                val filename = "images/${pr.sku}_${index.incrementAndGet()}"

                // Appends .jpg, also to a SKU with a dot: images/A.1_2 becomes images/A.1_2.jpg.
                val jpgFile = "$filename.jpg"
                Util.print("$filename $jpgFile")
                try {
                    // A SKU such as ../x resolves outside images, so the image is rejected and
                    // dropped by the catch below.
                    if (!isInside(imagesDir, filename) || !isInside(imagesDir, jpgFile)) {
                        throw IllegalArgumentException("Image path outside of ${imagesDir.path}: $filename")
                    }
                    // An existing JPEG is reused without downloading, so files persist across
                    // runs.
                    if (!File(jpgFile).exists()) {
                        Util.downloadFile(it, filename)
                        // converted to JPEG by an external PHP script
                        val p = ProcessBuilder("php", "convert.php", filename, jpgFile).redirectErrorStream(true).start()
                        val r = BufferedReader(InputStreamReader(p.inputStream))
                        // The merged output is read to its end, so the script never blocks on a
                        // full pipe; the reader is then closed and the script awaited.
                        r.use { it.readText() }
                        p.waitFor()
                    }
                    "http://203.0.113.10/store_in_ua/$jpgFile"
                } catch (e: Exception) {
                    null
                }
            }.filterNotNull().distinct().filterNotBlank().joinToString(";")
        }
        writer.writeXml("ru.xml", items, listOf("vendor"))
    }

    /**
     * Canonical paths resolve .. and links; the base itself is refused, so the target must lie
     * strictly inside it.
     */
    private fun isInside(base: File, path: String): Boolean {
        val basePath = base.canonicalFile.toPath()
        val target = File(path).canonicalFile.toPath()
        return target != basePath && target.startsWith(basePath)
    }

    /**
     * The default argument fetches the page, unless product passes the document it has already
     * loaded.
     */
    private fun single(link: String, all: Document = link.connect().largeBody().gget(true)): Product {
        val singleSpecs = LinkedHashMap<String, String>()
        singleSpecs.putAll(all.select("table.product-features__table tr").specs())

        // Tab rows with at least two cells are added after the features table, so on equal names
        // their values win.
        singleSpecs.putAll(
            all.select("div#tab-specification tbody tr")
                .filter { it.childrenSize() > 1 }
                .map { it.child(0).text().trim() to it.child(1).text().trim() }
        )

        val desc = Util.parseHtml("<body>" + all.htmlFirst("div.desc-products", "") + "</body>")
        desc.select("img").forEach { img ->
            img.attr("src", img.src("https://telrelia.com/"))
        }
        // The manufacturer value is copied under vendor, the field name main passes to writeXml.
        if (singleSpecs.containsKey("Виробник")) {
            singleSpecs["vendor"] = singleSpecs["Виробник"]!!
        }

        // Price is the raw text after the first "price": up to a comma, so "price":1299, gives
        // 1299, or "" if absent; spaces are removed from the old price, so 1 299 becomes 1299.
        return Product(
            title = all.textFirst("h1#product-info-about"),
            category = all.select("ul.breadcrumbs__list a").drop(1).map { it.text() }
                .filterNotBlank().joinToString("/"),
            images = all.select("div.product-main-img-wrap div.swiper-wrapper div.swiper-slide img")
                .src().distinct().filterNotBlank().joinToString(";"),
            description = all.htmlFirst("div#product-info-description", ""),
            price = if (all.html().contains("\"price\":"))
                all.html().substringAfter("\"price\":").substringBefore(',') else "",
            oldPrice = all.ownTextFirst("div.product-prices__old", "").remove(' '),
            sku = all.textFirst("span.product-model-code"),
            "",
            available = all.html().contains("https://schema.org/InStock"),
            specs = singleSpecs,
            url = link
        ).also { it.movePrices() }
    }

    /**
     * Variant links form an ordered set, so repeats collapse, and the page's own link is added
     * unless a variant already lists it.
     */
    private fun product(link: String): List<Product> {
        val all = link.gget(true)
        val modLinks = all.select("ul.product-models-block__variants a")
            .href("https://telrelia.com/").toMutableSet()
        modLinks += link
        return modLinks.map {
            if (it == link) single(it, all) else single(it)
        }.addParent()
    }

    /**
     * Returns the contents of every loc element in the product sitemap.
     */
    private fun links(): Collection<String> {
        return "https://telrelia.com/sitemap/uk-sitemap-products-pages.xml"
            .connect()
            .largeBody()
            .ignoreContentType()
            .gget()
            .select("loc")
            .eachHtml()
    }
}
