/*
 * Scrapes product pages from a shop site into two spreadsheets: one from the links in
 * zennonia.txt, and one from the same links rewritten to the /rus/ path. Collector calls product
 * for each link. product gathers the page's variant links and lets only the first-seen link of a
 * variant group through, via the shared collected list. single then turns each variant page into a
 * Product. category and links build product link lists by paging through category listings.
 */
package zennonia

import java.util.concurrent.CopyOnWriteArrayList
import util.Util.addParent
import util.Util.connect
import util.Util.exists
import util.Util.getCached
import util.Util.href
import util.Util.htmlFirst
import util.Util.print
import util.Util.readLines
import util.Util.textFirst
import util.Util.writeFile
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object ZennoniaUa {

    @JvmStatic
    fun main(args: Array<String>) {
        val links = readLines("zennonia.txt")
        writeFile(links, "zennonia.txt")
        val collector = Collector(::product)
        Writer().writeXlsx("jab", collector.collectProducts(links))
        Writer().writeXlsx("jab-ru", collector.collectProducts(links.map { it.replace(".ua/", ".ua/rus/") }))
    }

    /**
     * Shared by every product call, and never cleared between the two spreadsheet runs.
     */
    private val collected = CopyOnWriteArrayList<String>()

    private fun product(link: String): Collection<Product> {
        val connection = link.connect().timeout(0)
        val all = connection.getCached()
        val mods = mutableSetOf(link)
        mods += all.select("div.product-info__option a").href()
        // map runs over a snapshot of mods, so this adds the option links of the variants found so
        // far, reaching one level beyond the first page.
        mods += mods
            .map { it.getCached().select("div.product-info__option a").href() }.flatten()
        // A variant group that was already seen through another link is skipped
        if (mods.any { it in collected }) {
            // New links from a skipped group are still recorded, so later links from the same
            // group are skipped as well.
            collected += mods
            return emptyList()
        }
        collected += mods
        return mods.map { single(it) }.addParent()
    }

    private fun single(link: String): Product {
        println("Single $link")
        val all = link.getCached()
        // Only attribute rows with more than two child elements become name-to-text specs.
        val specs = all.select("div.attribute-group-list > div")
            .toList()
            .filter { it.childrenSize() > 2 }
            .associate { it.textFirst(":root div.attribute-name") to it.textFirst(":root div.attribute-text") }
            .toMutableMap()
        specs["Availability"] = all.textFirst("div.product-info__flex-status")
        all.select("div.cross_block")
            .forEach {
                // The key is the cross title with colons and spaces trimmed, so "Color: " becomes
                // MOD-Color. The lambda reads the aria-label of the parent of an active span, or
                // gives an empty string.
                specs["MOD-${it.textFirst(":root p.cross_title").trim(':', ' ')}"] =
                    it.htmlFirst(":root a.activ") { it.selectFirst(":root span.activ")?.parent()?.attr("aria-label") ?: "" }
            }
        return Product(
            all.textFirst("h1[data-label]"),
            all.select("a.breadcrumbs-link").drop(1).joinToString("/") { it.text() },
            all.select("div.product-img__slider-main a").href().distinct().joinToString(";"),
            all.htmlFirst("section#block-description", ""),
            all.textFirst("span.price-new__uah", "").replace("\\D".toRegex(), ""),
            all.textFirst("span.price-old__uah", "").replace("\\D".toRegex(), ""),
            all.textFirst("div.product_model > span.pif-vendor-num", ""),
            "",
            all.exists("button#button-cart"),
            specs,
            link
        ).also { it.movePrices() }
    }

    private fun category(link: String): Collection<String> {
        val res = ArrayList<String>()
        // Stops at the first page with no product links, and reads at most 250 pages.
        for (i in 1..250) {
            val add = "$link?page=$i".print().getCached().select("a.product_link").href()
            if (add.isEmpty()) break
            res += add
        }
        return res
    }

    /**
     * Some categories nest inside others, such as Samsung smartphones within smartphones, so
     * distinct drops the links that repeat across them.
     */
    private fun links() = listOf(
        "https://zennonia.ua/brand/apple/",
        "https://zennonia.ua/apple-airpods/",
        "https://zennonia.ua/b-u-apple/",
        "https://zennonia.ua/gadzheti-i-drugoe/dyson/",
        "https://zennonia.ua/gadzheti-i-drugoe/smartfoni/smartfoni-samsung/",
        "https://zennonia.ua/gadzheti-i-drugoe/smartfoni/",
        "https://zennonia.ua/gadzheti-i-drugoe/smart-chasi/",
        "https://zennonia.ua/gadzheti-i-drugoe/televizori/",
        "https://zennonia.ua/gadzheti-i-drugoe/plansheti/",
        "https://zennonia.ua/gadzheti-i-drugoe/gaming/",
        "https://zennonia.ua/gadzheti-i-drugoe/kompjuteri-i-noutbuki/noutbuki/",
        "https://zennonia.ua/gadzheti-i-drugoe/kompjuteri-i-noutbuki/",
        "https://zennonia.ua/gadzheti-i-drugoe/tehnika-dlja-doma/",
        "https://zennonia.ua/gadzheti-i-drugoe/krasota-i-zdorove/",
        "https://zennonia.ua/gadzheti-i-drugoe/tehnika-dlja-doma/umnij-dom/",
        "https://zennonia.ua/gadzheti-i-drugoe/foto-ta-video/",
        "https://zennonia.ua/gadzheti-i-drugoe/naushniki-i-audio/",
        "https://zennonia.ua/aksessuari/",
    ).map(::category)
        .flatten()
        .distinct()

}
