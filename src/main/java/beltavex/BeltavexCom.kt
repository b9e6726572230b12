/*
 * Scrapes product data from beltavex.com and writes it to an XML or XLSX file. main gathers
 * product links by paging through categories with category, then passes them to a Collector built
 * around product. For each link, product expands variant links and turns each page into a Product
 * through single. Product pages are fetched with cookies from cookies.json, while category pages
 * are fetched without adding them. With the argument "xml" it walks a fixed category list without
 * prompting; otherwise it reads a command from standard input.
 */
package beltavex

import util.Util.addCookies
import util.Util.addParent
import util.Util.connect
import util.Util.contentFirst
import util.Util.exists
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.print
import util.Util.remove
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer
import kotlin.system.exitProcess

object BeltavexCom {

    @JvmStatic
    fun main(args: Array<String>) {
        val collector = Collector(::product)
        // getOrNull yields null when no arguments are given, so the interactive path runs instead.
        if (args.getOrNull(0) == "xml") {
            //Сборка ссылок
            val list = arrayOf(
                "https://beltavex.com/uk/c11-detskie-avtokresla.html",
                "https://beltavex.com/uk/c7-kolyaski.html",
                "https://beltavex.com/uk/c10-aksessuary.html",
                "https://beltavex.com/uk/c57-detskaya-mebel.html",
                "https://beltavex.com/uk/cgigiena.html",
                "https://beltavex.com/uk/c58-detskiy-transport.html",
                "https://beltavex.com/uk/cdlya-puteshestviy.html",
                "https://beltavex.com/uk/cigrushki.html"
            ).toList().flatMap { category(it) }

            // Returning here keeps the XML run from reaching the interactive prompt.
            Writer().writeXml("beltavex.xml", collector.collectProducts(list))
            return
        }

        println("Язык без куки - украинский")
        println("Для выбора языка:")
        println("1) Зайти на сайт")
        println("2) Поменять язык")
        println("3) Скопировать куки в файл cookies.json")
        println()
        println("category - Для парсинга по категории")
        println("all - Весь сайт")

        // readLine returns null at end of input, which falls into the else branch and exits with
        // status 1.
        val list = when (readLine()) {
            "category" -> {
                println("Введите ссылку на категорию")
                // The !! throws if input ends before a link is entered.
                category(readLine()!!)
            }
            "all" -> {
                //Сборка ссылок
                arrayOf(
                    "https://beltavex.com/uk/c11-detskie-avtokresla.html",
                    "https://beltavex.com/uk/c7-kolyaski.html",
                    "https://beltavex.com/uk/c10-aksessuary.html",
                    "https://beltavex.com/uk/c57-detskaya-mebel.html",
                    "https://beltavex.com/uk/cgigiena.html",
                    "https://beltavex.com/uk/c58-detskiy-transport.html",
                    "https://beltavex.com/uk/cdlya-puteshestviy.html",
                    "https://beltavex.com/uk/cigrushki.html"
                ).toList().flatMap { category(it) }
            }
            else -> {
                println("Команда не найдена")
                exitProcess(1)
            }
        }

        Writer().writeXlsx("beltavex", collector.collectProducts(list))
    }

    private fun product(link: String): List<Product> {
        val all = link.connect().addCookies("cookies.json", true).gget()
        // When the page lists other variants, each anchor is parsed as its own product. The
        // current link is included only if it appears among those anchors.
        return if (all.exists("div.other_product_list > a")) all
            .select("div.other_product_list > a")
            .href()
            .map { single(it) }
            .addParent()
        else listOf(single(link))
    }

    private fun single(link: String): Product {
        link.print()

        val all = link.connect().addCookies("cookies.json", true).gget()

        val specs = mutableMapOf<String, String>()

        val marks = all
            .select("div.code_box span")
            .associate {
                // The key is the span's own text before the first colon, and the value is its
                // first child's text. For example, own text "Артикул: " with a child "A1" gives
                // "Артикул" to "A1". child(0) throws if the span has no children.
                val key = it.ownText().substringBefore(':')
                val value = it.child(0).text()
                key to value
            }
            .also { specs.putAll(it) }

        // Rows with fewer than two children are skipped. Later keys overwrite earlier ones,
        // including entries taken from the code box.
        all
            .select("div.features_list > div > div")
            .filter { it.childrenSize() > 1 }
            .map { it.child(0).text() to it.child(1).text() }
            .also { specs.putAll(it) }

        if (all.exists("div.variant_product > span")) {
            specs["MOD-Color"] = all.textFirst("div.variant_product > span")
        }

        val images = all
            .select("div.img_list > a")
            .href("https://beltavex.com/")
            .toMutableList()

        // The main photo goes first
        all
            .selectFirst("div.general_photo a")
            ?.href("https://beltavex.com/")
            ?.also { images.add(0, it) }

        return Product(
            title = all.textFirst("h1[itemprop=\"name\"]"),
            category = all.select("div.breadcrumbs a")
                .drop(1)
                .joinToString("/") { it.text() },
            images = images
                .joinToString(";"),
            description = all.htmlFirst("div#tab-body", ""),
            price = if(all.exists("link[itemprop=\"availability\"][href=\"https://schema.org/InStock\"]"))
                all.contentFirst("meta[itemprop=\"price\"]"){
                    // The block builds a price from div.price, cut at the first 'г' with spaces
                    // removed. For example, "1 250 грн" becomes "1250". The price stays empty
                    // unless the availability link says InStock.
                    all.textFirst("div.price", "")
                        .substringBefore('г')
                        .remove(' ')
                }
            else "",
            oldPrice = "",
            sku = marks["Артикул"]!!,
            barcode = "",
            available = all.exists("link[itemprop=\"availability\"][href=\"https://schema.org/InStock\"]"),
            specs = specs,
            url = link
        )
    }

    /**
     * Returns links in first-seen order, with duplicates across pages dropped by the linked set.
     */
    private fun category(link: String): Collection<String> {
        println(link)

        val links = linkedSetOf<String>()

        // Stops after 100 pages even if pagination continues.
        for (i in 1..100) {
            val all = (if (i == 1) link else "$link?page=$i").gget()

            if (i == 1) {
                println("Категория ${all.textFirst("h1.h1", "")}")
            }
            println("Страница $i")

            all.select("div.image > a")
                .href()
                .also(links::addAll)

            // Goes to the next page while pagination exists and its last item lacks aria-current.
            // A page with no pagination, or whose last item is current, ends the loop. The exists
            // check keeps last() from failing on an empty list.
            if (all.exists("ul.pagination > li") && !all
                    .select("ul.pagination > li")
                    .last()!!
                    .hasAttr("aria-current")
            ) continue

            println("В категории ${all.textFirst("h1.h1", "")} найдено ${links.size} товаров")
            break
        }
        return links
    }
}
