/*
 * Scrapes a shop's product catalog into an Excel workbook. main asks for a language and a source
 * of product links (the sitemap, a file of links, a file of search queries, or a category page),
 * rewrites each link into that language, and hands the list to Collector with collectProduct as
 * the per-link step. collectProduct expands a link into its modification variants through POST
 * requests, then collectSingle parses each variant page into a Product. searchQuery is filled only
 * by the "sku" branch and read by collectProduct, so it must be populated before collection
 * starts.
 */
package valtator

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URLEncoder
import org.jsoup.Connection
import util.Util
import util.Util.addParent
import util.Util.attrWithPrefix
import util.Util.castTo
import util.Util.connect
import util.Util.contentFirst
import util.Util.defaultUserAgent
import util.Util.exists
import util.Util.gget
import util.Util.getCached
import util.Util.href
import util.Util.print
import util.Util.remove
import util.Util.textFirst
import util.Util.xhr
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object ValtatorInUa {

    private fun setLanguage(url: String, lang: Collector.Companion.Language): String {
        return when (lang) {
            Collector.Companion.Language.RU -> {
                if (url.contains("/ru/")) {
                    url
                } else {
                    url.replace(".ua/", ".ua/ru/")
                }
            }

            else -> {
                if (url.contains("/ru/")) {
                    url.replace(".ua/ru/", ".ua/")
                } else {
                    url
                }
            }
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val lang = Collector.handleLanguage(arrayOf("ru", "ua"))
        println("all - все товары")
        println("links - файл со ссылками на товары")
        println("sku - файл со списком артикулов")
        println("category - категория")
        // At end of input readLine returns null, which matches no branch and falls through to the
        // exit in else.
        val branch = readLine()
        // Deduplicates before and after rewriting, because "/x" and "/ru/x" can collapse into the
        // same URL once the language is applied.
        val links = (
                when (branch) {
                    "all" -> links()
                    "sku" -> {
                        println("Введите название файла")
                        val name = readLine()!!
                        val f = File(name)
                        if (!f.exists()) {
                            println("Файл не найден")
                            System.exit(1)
                        }
                        // Each line of the file is sent as one search query, and the result lists
                        // of all queries are merged into one.
                        f.readLines().map { query ->
                            val res = search(query)
                            res.forEach {
                                // Remembers which query found each product, keyed by the path
                                // after the host in the chosen language, as collectProduct looks
                                // it up. A query with no results adds nothing.
                                searchQuery[setLanguage(it, lang).substringAfter(".ua/")] = query
                            }
                            res
                        }.flatten().distinct()
                    }

                    "category" -> {
                        println("Введите ссылку на категорию")
                        category(readLine()!!)
                    }

                    "links" -> {
                        println("Введите название файла")
                        val name = readLine()!!
                        val f = File(name)
                        if (!f.exists()) {
                            println("Файл не найден")
                            System.exit(1)
                        }
                        f.readLines()
                    }

                    else -> {
                        println("Неизвестная команда")
                        System.exit(1)
                        // System.exit is typed Unit, so this return makes the branch type Nothing;
                        // without it, the when would not have a list type and .distinct() would
                        // not compile.
                        return
                    }
                }
                ).distinct().map { setLanguage(it, lang) }.distinct()

        Util.writeFile(links, "x.txt")

        // The count is taken before collectProductVariations expands each link, so the number of
        // rows written can be larger.
        println("Будет спаршено ${links.size} товаров без учета модификаций")

        val products = Collector { collectProduct(it) }.collectProducts(links)
        Writer().writeXlsx("valtator-" + lang.name, products)
    }


    /**
     * Keys are URL paths after ".ua/". Links that come from any branch except "sku" find no entry,
     * and their products get an empty query.
     */
    private val searchQuery = mutableMapOf<String, String>()

    /**
     * Encodes the query as UTF-8 and returns the title links of the result cards, resolved against
     * the site root.
     */
    private fun search(query: String): Collection<String> {
        val res = ("https://valtator.in.ua/catalog/search/?q=" + URLEncoder.encode(query, "utf8")).gget()

        val elems = res.select("div.catalogCard-title > a")
        return elems.href("https://valtator.in.ua/")
    }

    /**
     * A page that contains a.catalogCard-image yields no links at all, and a page without a
     * modification form yields only itself. Otherwise, for each modification group, every other
     * group keeps its current input value and each option of this group is posted, so only one
     * axis changes per request. Example: with 2 colours and 3 sizes this makes 5 requests, not 6
     * combinations.
     */
    private fun collectProductVariations(link: String): Collection<String> {

        val res = link.getCached()
        if (res.exists("a.catalogCard-image")) {
            return listOf()
        }

        if (!res.exists("form[data-action*=\"/catalog/load-modification/\"]")) {
            return listOf(link)
        }

        val node = res.selectFirst("form[data-action*=\"/catalog/load-modification/\"]")!!
        val path = node.attrWithPrefix("data-action", "https://valtator.in.ua/")

        val modsOuter = res.select("form[data-action*=\"/catalog/load-modification/\"] div.modification")
        val allLinks = mutableSetOf(link)

        for (i in modsOuter.indices) {
            i.print()
            val currentModSelected: Collection<Pair<String, String>> =
                modsOuter.filterIndexed { ix, _ -> ix != i }.map { it.selectFirst(":root input") }
                    .map { it!!.attr("data-prop") to it.attr("value") }

            val dataId = modsOuter[i].selectFirst(":root input")!!.attr("name")
            val act = modsOuter[i].selectFirst(":root input")!!.attr("data-prop")
            val elems = modsOuter[i].select(":root a")
            for (value in elems.attrWithPrefix("data-value")) {
                val request =
                    (path + act + "/").print().connect().xhr().ignoreContentType(true)
                        .method(Connection.Method.POST)
                        .defaultUserAgent().data(dataId, value)
                for (a in currentModSelected) {
                    request.data(a.first, a.second)
                }
                // The body is JSON, and its response.link path is appended to the host to form the
                // variant URL.
                val body = request.execute().body()
                val json =
                    Gson().fromJson<Map<*, *>>(body, object : TypeToken<Map<*, *>>() {}.type)

                val response = json["response"].castTo<Map<*, *>>()
                val link = response["link"].castTo<String>()

                allLinks.add("https://valtator.in.ua$link")
            }
        }
        println(allLinks)
        allLinks.add(link)
        // Drops URLs ending in "uanull", the form the template above produces when link is null.
        return allLinks.filter { !it.endsWith("uanull") }
    }

    /**
     * Recurses into every subcategory card when any exist. Otherwise it reads up to 20 pages and
     * stops at a 404 or any exception. Example: ".../cat/x/" for page 3 becomes
     * ".../cat/x/filter/page=3/", and ".../filter/a=1/" becomes ".../filter/a=1;page=3/".
     */
    private fun category(link: String): Collection<String> {

        val res = link.gget()
        if (res.exists("a.catalogCard-a")) {
            return res.select("a.catalogCard-a").href("https://valtator.in.ua/").map { category(it) }.flatten().distinct()
        }

        val links = mutableSetOf<String>()
        for (i in 1..20) {
            try {

                val link = if (i == 1) {
                    link
                } else {
                    if (link.contains("/filter")) {
                        link.trim('/') + ";page=$i" + "/"
                    } else {
                        link.trim('/') + "/filter/page=$i/"
                    }
                }
                val res = link.connect().ignoreHttpErrors(true).execute()
                if (res.statusCode() == 404) {
                    break
                }
                val all = res.parse().select("div.catalogCard-title > a").href("https://valtator.in.ua/")
                links += all
            } catch (t: Exception) {
                break
            }
        }
        return links
    }

    /**
     * ignoreContentType lets jsoup accept the XML response, and maxBodySize(0) removes jsoup's
     * body size limit so the whole sitemap is read.
     */
    private fun links(): List<String> {
        return "https://valtator.in.ua/content/export/valtator.in.ua/catalog-sitemap.xml".connect().ignoreContentType(true)
            .maxBodySize(0).execute().parse().select("url > loc").map { it.text() }
    }

    private fun collectProduct(link: String): Collection<Product> {

        return collectProductVariations(link).map {
            val product = collectSingle(it)
            val specs = product.specs
            // The query is looked up by the original link rather than by the variant, so all
            // variants share it. The key matches the one stored in main because both come from
            // setLanguage.
            specs["Поисковый запрос"] = searchQuery[link.substringAfter(".ua/")]?:""
            product
        }.addParent()
    }

    /**
     * The sku is the meta sku with each group's "prop-value" appended, joined by "_". Example:
     * "A1" with groups 5=12 and 7=3 becomes "A15-12_7-3".
     */
    private fun collectSingle(link: String): Product {
        val res = link.getCached()
        var sku = res.contentFirst("meta[itemprop=\"sku\"]")
        // Maps "MOD-" plus the group title to the text of the selected option, or to its title
        // attribute when that text is blank. Groups with no selected option are dropped.
        val modificationMap = res.select("div.modification").map {
            "MOD-"+it.textFirst(":root div.modification__title").remove("\n").trim() to (it.selectFirst(":root a[onclick=\"return false;\"]").let { button ->
                val text = button?.text()?.trim()
                if (text != null && text.isBlank()) {
                    button!!.attr("title")
                } else {
                    text
                }
            })
        }.filter { it.second != null }.map { it.first to it.second!! }

        sku += res.select("div.modification").joinToString("_") {
            with(it.selectFirst(":root input")) {
                this.attr("data-prop") + "-" + attr("value")
            }
        }
        val name = res.textFirst("h1.product-title")
        val links = res.select("div.breadcrumbs-i [itemprop=\"item\"]")
        val category = links.dropLast(1).joinToString("/") { it.text() }
        // All three gallery selectors feed one set, so an image found by more than one of them
        // appears only once.
        val allImages = res.select("a.gallery__thumb-link").attrWithPrefix(
            "data-href",
            "https://valtator.in.ua"
        ).toMutableSet()
        allImages += res.select("li.gallery__item a").attrWithPrefix(
            "href",
            "https://valtator.in.ua"
        )
        allImages += res.select("span.gallery__link").attrWithPrefix(
            "data-href",
            "https://valtator.in.ua"
        )

        // Truncating to 32700 characters keeps the description under Excel's 32767-character cell
        // limit.
        val description = res.selectFirst("div.product-description")?.html()?.take(32700) ?: ""
        val price = res.selectFirst("meta[itemprop=\"price\"]").attr("content")
        val parentSku = sku
        // The product counts as available when the out-of-stock marker is absent.
        val available = res.select("div.product-header__availability--out-of-stock").isEmpty()
        // If two rows share a key, toMap keeps the later value.
        val specs = res.select("tr.product-features__row").map {
            val key = it.selectFirst(":root th").text().trim()
            val value = it.selectFirst(":root td").text().trim()
            key to value
        }.toMap().toMutableMap()
        // Keeps the meta sku without the modification suffix added above.
        specs["ORIGINAL SKU"] = res.contentFirst("meta[itemprop=\"sku\"]")
        // Modification entries are added last, so they replace any feature rows with the same key.
        specs += modificationMap
        return Product(
            name,
            category,
            allImages.joinToString(";"),
            description,
            price,
            "",
            sku,
            parentSku,
            available,
            specs,
            link
        )
    }
}
