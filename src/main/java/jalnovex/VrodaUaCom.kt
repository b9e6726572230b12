/*
 * Scrapes a shop's product pages into an xlsx workbook in the chosen language. main sets ru from
 * the language prompt, then collects product links either from a fixed set of root categories or
 * from one entered category. category() recurses into subcategory pages or walks paged listings,
 * recording each link's breadcrumb path in categories. Collector then calls product() for each
 * link, and Writer saves the results. ru must be set before any crawl, and the crawl must finish
 * before product() reads categories.
 */
package jalnovex

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess

import util.Util.contentFirst
import util.Util.exists
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.specs
import util.Util.substringAfter
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object VrodaUaCom {
  @JvmStatic fun main(args: Array<String>) {
    val language = Collector.handleLanguage(arrayOf("ru", "ua"))
    when (language) {
      Collector.Companion.Language.RU -> ru.set(true)
      Collector.Companion.Language.UA -> ru.set(false)
      else -> TODO()
    }
    println("all - все товары")
    println("category - категория")
    // If input has ended, readLine() returns null, matches neither branch and the program exits
    // with status 1.
    val links: Collection<String> = when(readLine()) {
      "all" -> links()
      "category" -> {
        println("Введите ссылку на категорию")
        var link: String = readLine()!!
        val page = link.gget()
        val label = if (ru.get()) "RU" else "UA"
        // The entered link is switched to the page of the selected language
        val button = page.select("div#form-language ul.dropdown-menu > li > button")
          .toList()
          .first { it.text().contains(other = label) }
        // The target URL is taken from the button's onclick text, between "window.location = '"
        // and the next single quote; first throws NoSuchElementException if no button contains the
        // label.
        link = button.attr("onclick").substringAfter("window.location = '")
          .substringBefore(delimiter = "'")
        println("Парсинг категории...")
        category(link = link)
      }
      else -> { println(message = "Команда не найдена"); exitProcess(status = 1) }
    }
    // Each link yields a one-element product list.
    val collector = Collector { listOf(VrodaUaCom.product(it)) }
    println(message = "Найдено ${links.size} ссылок")
    println(message = "Парсинг")
    // The file name carries the enum name, e.g. vroda-RU for Russian.
    Writer().writeXlsx(name = "vroda-${language.name}", products = collector.collectProducts(links = links))
    println("Готово")
  }

  /**
   * Holds the chosen language: true selects the RU button and the /ru root URLs.
   */
  private val ru = AtomicReference<Boolean>()

  /**
   * Maps each product link to the breadcrumb path of the listing page where it was found. It is
   * filled by category() and read by product(), so links must be collected first. A link seen on several
   * pages keeps the last path.
   */
  private val categories = ConcurrentHashMap<String, String>()

  fun product(link: String): Product {
    val d = link.gget()
    val title = d.textFirst(cssQuery = "h1[itemprop=\"name\"]")
    // A link not met during the crawl gets an empty category.
    val category = categories[link] ?: ""
    val images = d.select("img.main-image").eachAttr("data-zoom-image").joinToString(separator = ";")
    val description = d.htmlFirst(cssQuery = "div#tab-description", replaceNull = "")
    val price = d.contentFirst(cssQuery = "meta[itemprop=\"price\"]", replaceNull = "")
    // Everything but digits and dots is stripped, so "1 200.50 грн" becomes "1200.50".
    val oldPrice = d.textFirst(cssQuery = "span.price-old", replaceNull = "").replace(regex = Regex(pattern = "[^0-9.]"), replacement = "")
    val sku = d.contentFirst(cssQuery = "meta[itemprop=\"sku\"]", replaceNull = "")
    // Availability rests only on the presence of the schema.org InStock link.
    val available = d.exists(cssQuery = "link[href=\"https://schema.org/InStock\"]")
    val rows = d.select("table.product_specification tbody tr")
    val specs = rows.specs(columns = 2)
    // Written after the table rows are read, so it replaces any table row keyed vendor.
    specs["vendor"] = d.textFirst(cssQuery = "a[itemprop=\"manufacturer\"]", replaceNull = "")
    return Product(
      title = title, category = category, images = images, description = description, price = price, oldPrice = oldPrice,
      sku = sku, barcode = "", available = available, specs = specs, url = link
    ).movePrices()
  }

  /**
   * Returns the distinct product links found under a category URL, filling categories as a side
   * effect.
   */
  private fun category(link: String): Collection<String> {
    val d = link.gget()
    // A category page with subcategories is crawled through each subcategory
    if (d.exists(cssQuery = "div.cat_add > a.catpr")) {
      return d.select("div.cat_add > a.catpr").href()
        .map { category(link = it) }.flatten().distinct()
    }
    val links = mutableSetOf<String>()
    // Pages ?page=1 up to ?page=100 are fetched, stopping at the first page without product
    // thumbnails.
    for (i in 1 .. 100) {
      val pageLink = "$link?page=${i}"
      val page = pageLink.gget()
      if (!page.exists(cssQuery = "div.raiting_thumb > a")) break
      // The breadcrumb names joined with "/" form the path, e.g. crumbs A, B, C give A/B/C.
      val path = page.select("ul.breadcrumb > li *[itemprop=\"name\"]")
        .joinToString(separator = "/") { it.text() }
      println(message = "$path страница $i")
      val found = page.select("div.raiting_thumb > a").href()
      categories += found.map { it to path }
      // A set, so a link repeated on several pages is kept once.
      links += found
    }
    return links
  }

  /**
   * The Ukrainian roots are the default, and the Russian list replaces them when ru is true; each
   * root is crawled, and links found under several roots are kept once.
   */
  private fun links(): Collection<String> = listOf(
      "https://vroda-ua.com/profesiyna-tehnika-dlya-strizhki",
      "https://vroda-ua.com/instrumenti-ta-aksesuari-dlya-barberiv-ta-perukariv",
      "https://vroda-ua.com/immortal-profesiyna-kosmetika",
      "https://vroda-ua.com/instrumenti-dlya-manikyuru-ta-pedikyuru",
      "https://vroda-ua.com/zasobi-dlya-doglyadu-perukars-koji-tehniki",
      "https://vroda-ua.com/instrumenti-ta-aksesuari-dlya-grumingu",
      "https://vroda-ua.com/doglyad-za-oblichchyam-i-tilom",
      "https://vroda-ua.com/profesiyni-sushuari-ta-klimazoni-dlya-volossya",
  )
    .let {
      // return@let exits only the lambda, passing the Ukrainian list on unchanged.
      if (!ru.get()) return@let it

      listOf(
        "https://vroda-ua.com/ru/professional-naya-tehnika-dlya-strizhki",
        "https://vroda-ua.com/ru/instrumenty-i-aksessuary-dlya-barberov-i-parikmaherov",
        "https://vroda-ua.com/ru/immortal-professional-naya-kosmetika",
        "https://vroda-ua.com/ru/instrumenty-dlya-manikyura-i-pedikyura",
        "https://vroda-ua.com/ru/sredstva-dlya-uhoda-za-parikmaherskoy-tehnikoy",
        "https://vroda-ua.com/ru/instrumenty-i-aksessuary-dlya-gruminga",
        "https://vroda-ua.com/ru/uhod-za-licom-i-telom",
        "https://vroda-ua.com/ru/professional-nye-sushuary-i-klimazony-dlya-volos"
      )
    }.map { category(link = it) }.flatten().distinct()
}
