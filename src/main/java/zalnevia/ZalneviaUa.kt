/*
 * Scrapes product data from the zalnevia.ua shop into XLSX files. main reads a mode from standard
 * input and turns it into a collection of product links. The links come from the whole catalogue
 * via the site menu, from one category, from a file of links, or from a file of search queries
 * whose results collect in the shared searchQuery map. Each link is then parsed by product through
 * a Collector, and the Writer splits the rows into files of 5,000 named after the chosen language.
 */
package zalnevia

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess
import util.Util.contentFirst
import util.Util.exists
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.mapAsync
import util.Util.ownTextFirst
import util.Util.src
import util.Util.textFirst
import util.parser.Collector
import util.parser.Collector.Companion.Language.RU
import util.parser.Collector.Companion.Language.UA
import util.parser.Product
import util.parser.Writer

object ZalneviaUa {
    /**
     * The language is chosen once, when the object initialises, and every step that builds a URL
     * reads it; links read from a file keep whatever language they already carry.
     */
    private val lang = Collector.handleLanguage("ua", "ru")

    @JvmStatic
    fun main(args: Array<String>) {
        println("Выбор языка НЕ влияет на парсинг ЕСЛИ вы парсите по списку своих ссылок")
        println("Для получения ссылки на ру версию необходимо перейти на укр (и наоборот)")
        println("Все остальные режимы будут учитывать выбор языка")
        println()
        println("all - все товары")
        println("category - категория")
        println("links - файл со ссылками")
        println("skus - файл с поисковыми запросами")
        // Each branch yields a collection of product links, which the run block below counts and
        // parses; the exit branches end the process before that.
        when (val cmd = readLine()) {
            "all" -> links()
            "skus" -> {
                println("Введите название файла с поисковыми запросами")
                val file = File(readLine()!!)
                if (!file.exists()) {
                    println("Файл не найден")
                    exitProcess(1)
                }
                file.readLines().forEach(::search)
                // search only fills searchQuery, so links are gathered from its values after every
                // query has run; results of different queries are concatenated without removing
                // repeats.
                searchQuery.values.flatten()
            }

            "category" -> {
                println("Введите ссылку на категорию")
                var link = readLine()!!
                // A category link in the other language is replaced by the matching link from the
                // page's language switcher, so the product links found under it match lang.
                if (lang == RU && !link.contains("/ru/")) {
                    link = link.gget()
                        .selectFirst("nav#language > a[href*=\"/ru/\"]")!!
                        .href()
                }
                if (lang == UA && link.contains("/ru")) {
                    link = link.gget()
                        .selectFirst("nav#language > a:not([href*=\"/ru/\"])")!!
                        .href()
                }
                category(link)
            }

            "links" -> {
                println("Введите название файла")
                val file = File(readLine()!!)
                if (!file.exists()) {
                    println("Файл не найден")
                    exitProcess(1)
                }
                file.readLines()
            }

            else -> {
                println("Команда \"$cmd\" не найдена")
                exitProcess(1)
            }
        }.run {
            println("Будет спаршено ${this.size} товаров")
            val collector = Collector { listOf(product(it)) }
            Writer().apply {
                splitFilesByCount(5_000)
                writeXlsx("zalnevia-${lang.name}", collector.collectProductsAsync(this@run))
            }
        }
    }

    /**
     * Keyed by query text, so a query repeated in the file overwrites its earlier result.
     */
    private val searchQuery = ConcurrentHashMap<String, Collection<String>>()
    private fun search(query: String) {
        val link =
            "https://zalnevia.ua/${if (lang == RU) "ru/" else ""}search/?search=${URLEncoder.encode(query, "utf-8")}"
        // Relative hrefs are resolved against the site root.
        searchQuery[query] = link.gget().select("div.product-thumb__image > a").href("https://zalnevia.ua/")
    }

    fun product(link: String): Product = link.gget().run {
        val prices = LinkedHashSet<Double>()
        // The regular price defaults to 0 when its meta tag is absent; a sale price goes into the
        // same set, so max gives the old price and min the current one, e.g. 1200 and 999 give
        // 1200.0 and 999.0, while a single price fills both.
        prices.add(contentFirst("meta[property=\"product:price:amount\"]", "0").toDouble())
        if (exists("meta[property=\"product:sale_price:amount\"]")) {
            prices.add(contentFirst("meta[property=\"product:sale_price:amount\"]").toDouble())
        }
        // The category path joins breadcrumb texts after the first with slashes, the image set
        // drops repeated src values while keeping their order, and availability is true only for
        // the exact value instock.
        Product(
            textFirst("h1.heading"),
            select("div.breadcrumb-h1 a")
                .drop(1)
                .joinToString("/") { it.text() },
            LinkedHashSet<String>().apply {
                addAll(select("div.swiper-slide img").src())
            }.joinToString(";"),
            htmlFirst("div.product-info-bottom-block:not([id])", ""),
            prices.maxOrNull()!!.toString(),
            prices.minOrNull()!!.toString(),
            ownTextFirst("div.product-data__item.model"),
            "",
            contentFirst("meta[property=\"product:availability\"]", "") == "instock",
            LinkedHashMap<String, String>().apply {
                // A row's first child is taken as the name and its second as the value; a later
                // row with the same name replaces the earlier value.
                putAll(select("div#specifications div.product-info-bottom__chars-row").map {
                    it.child(0).text().trim() to it.child(1).text().trim()
                })
            }, link,
        )
    }

    /**
     * Возвращает все ссылки на товары
     */
    private fun links(): Collection<String> {
        val c = if (lang == RU) "ru/" else ""
        // Each menu link becomes its subcategories, or itself when it has none, and those are
        // paged through concurrently; distinct drops products listed in several categories.
        return "https://zalnevia.ua/$c".gget()
            .select("#menu > div.menu__collapse-wrap > ul > li a")
            .href("https://zalnevia.ua/")
            .map(::linksChild)
            .flatten()
            .mapAsync(::category)
            .flatten()
            .distinct()

    }

    fun category(link: String): Collection<String> = LinkedHashSet<String>().apply {
        // Pages link/page-1, page-2 and onward are fetched until one has no product names, up to
        // 200 pages; the set keeps first-seen order and ignores repeats.
        pageloop@ for (i in 1..200) {
            val doc = "$link/page-$i".gget()
            if (doc.exists("div.category-wrap div#content a.product-thumb__name")) {
                addAll(doc
                    .select("div.category-wrap div#content a.product-thumb__name")
                    .href("https://zalnevia.ua/"))
            } else {
                break@pageloop
            }
        }
    }

    /**
     * Возвращает ссылки на подкатегории категории, а если их нет, то саму категорию
     * @return список ссылок на подкатегории
     */
    private fun linksChild(link: String): Collection<String> = link.gget().run {
        // Prints the breadcrumb path without its first item as progress output.
        println("Категорія " + select("div.breadcrumb-h1  ul > li").eachText().drop(1).joinToString("/"))
        if (exists("div.categories-top a")) {
            select("div.categories-top a").href("https://zalnevia.ua")
        } else {
            listOf(link)
        }
    }
}
