/*
 * Scrapes product data from rozetka.com.ua. In main, the user picks a source from the console: a
 * single product link, a seller's pages, a category's pages, or a file of links. The links are
 * handed to the shared collector, which calls collectSingle for each one. HTML pages are fetched
 * through the PythonPipe and parsed with Jsoup. collectSingle combines the page's embedded
 * client-state JSON, an optional variants API call and the characteristics page into a Product.
 * The results are written in the format picked by the file extension. Other helpers search names
 * from a spreadsheet in Chrome, or gather names and category paths for each sheet.
 */
package rozetka

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Matcher
import kotlin.random.Random
import org.apache.poi.ss.usermodel.IndexedColors
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.openqa.selenium.By
import org.openqa.selenium.chrome.ChromeDriver
import util.PythonPipe
import util.Util
import util.Util.castTo
import util.Util.connect
import util.Util.containsAny
import util.Util.exists
import util.Util.existsCss
import util.Util.forEachAsync
import util.Util.getString
import util.Util.href
import util.Util.htmlFirst
import util.Util.mapAsync
import util.Util.print
import util.Util.readExcel
import util.Util.readLines
import util.Util.remove
import util.Util.replaceLast
import util.Util.textFirst
import util.Util.toMutableMap
import util.Util.writeRowsXlsx
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object RozetkaComUa {

	/**
	 * Shared by main; each link goes through collectProduct, and main sets the thread count and
	 * retry amount before collecting.
	 */
	private val collector = Collector.new<String> { collectProduct(it) }

	/**
	 * Worker count for the page loops in collectLinksSeller and collectLinksCategory; main sets it
	 * before those run.
	 */
	private var threads = 1

	/**
	 * Used by gget and directly by the page loops, so it is called from several threads when
	 * threads is above 1.
	 */
	private val pipe = PythonPipe()

	/**
	 * Only the five short entities in the map are replaced; any other "&...;" token is left as it
	 * is, e.g. "&q;a&q; &amp;" becomes "\"a\" &amp;".
	 */
	private fun unescapeHtml(text: String): String {
		val unescapedText = HashMap<String, String>()
		unescapedText["&a;"] = "&"
		unescapedText["&q;"] = "\""
		unescapedText["&s;"] = "'"
		unescapedText["&l;"] = "<"
		unescapedText["&g;"] = ">"
		// Matches '&' up to the next ';' with at least one character between; an unmapped match
		// gets no appendReplacement, so its text is copied unchanged by the next appendReplacement
		// or by appendTail.
		val pattern = "&[^;]+;".toPattern()
		val m = pattern.matcher(text)
		val sb = StringBuffer()
		while (m.find()) {
			val e = m.group(0)
			// quoteReplacement stops appendReplacement from treating '$' or '\' in a replacement
			// as a group reference.
			if (unescapedText.containsKey(e)) m.appendReplacement(sb, Matcher.quoteReplacement(unescapedText[e]))
		}
		m.appendTail(sb)
		return sb.toString()
	}

	/**
	 * The printed pair compares the raw HTML length with the length Jsoup produces when it
	 * serialises the parsed document again.
	 */
	private fun String.gget(): Document {
		val html = pipe.passURL(this)
		val doc = Util.parseHtml(html)
		println("${html.length} vs ${doc.html().length}")
		return doc
	}

	@JvmStatic
	fun main(args: Array<String>) {
		val links = mutableSetOf<String>()

		collector.threads = 1
		collector.retryAmount(2)

		threads = 1

		// Only a known mode leaves the loop, and each branch fills links from a single source and
		// then breaks.
		while (true) {
			println("single - 1 товар")
			println("seller - ссылка на продавца")
			println("category - ссылка на категорию (можно с фильтрами)")
			println("file - список товаров из файла")
			val request = readLine()!!
			when (request) {
				"single" -> {
					println("Введите ссылку на товар")
					links.add(readLine()!!)
					break
				}
				"category" -> {
					println("Введите ссылку на категорию")
					links.addAll(collectLinksCategory(readLine()!!))
					break
				}
				"seller" -> {
					println("Введите ссылку на продавца")
					links.addAll(collectLinksSeller(readLine()!!))
					break
				}
				"file" -> {
					println("Введите название файла")
					// Each line has "characteristics/" removed, so links to characteristics pages
					// point at the product page instead.
					links.addAll(readLines(readLine()!!).map { it.remove("characteristics/") })
					break
				}
				else -> println("Запрос '$request' не найден")
			}
		}

		// links is a set, so a link that appears twice is collected once.
		val items = collector.collectProductsAsync(links)
		val writer = Writer()
		var file: String
		// substringAfterLast returns the whole name when it has no '.', so "out" is asked again
		// while "out.xlsx" is accepted.
		do {
			println("Введите название файла")

			println("Доступные форматы: csv, xls, xlsx, xml")
			file = readLine()!!
		} while (file.substringAfterLast('.') !in arrayOf("csv", "xls", "xlsx", "xml"))

		when (file.substringAfterLast('.')) {
			"csv" -> writer.writeCsv(items, file)
			"xls" -> writer.writeXls(items, file)
			"xlsx" -> writer.writeXlsx(items, file)
			"xml" -> writer.writeXml(items, file)
		}
		println("Записано ${items.size} товаров в $file")
		Util.writeFile(collector.notCollected, "errors.txt")
	}

	/**
	 * Takes the top-level category links from the home-page sidebar and expands each
	 * "/all/filters/" page in parallel. The result is the distinct category paths.
	 */
	private fun collectCategoryTree(): Collection<String> {
		val doc = "https://rozetka.com.ua".gget()
		return doc.select("body > app-root > div > div > rz-main-page > div > aside > rz-main-page-sidebar > div.fat-wrap > rz-sidebar-fat-menu > div > ul > li > a")
			.href()
			.mapAsync {
				collectCategory("$it/all/filters/")
			}
			.flatten()
			.distinct()
	}

	/**
	 * Builds category paths from breadcrumbs. A page with a widget list recurses into each
	 * sub-link and prefixes each result with its own last breadcrumb, so "TV" whose sub-pages
	 * yield "OLED" and "LED" gives "TV/OLED" and "TV/LED". A page without a widget list is a leaf
	 * and yields its own name.
	 */
	private fun collectCategory(link: String): Collection<String> {
		val all = link.gget()
		link.print()
		val name = all.select("li.breadcrumbs__item").last()!!.text()

		return if (all.exists("rz-widget-list")) {
			with(all.select("rz-widget-list a")) {
				this
					.href()
					.filter {
						// Promo, search and static pages are dropped here, so they are never
						// recursed into.
						!it.containsAny(arrayOf("/promo/", "/search/", "/pages/"))
					}
					.map {
						//здесь рекусия
						try {
							collectCategory(it)
						} catch (e: Exception) {
							// A failing sub-page contributes no paths instead of ending the whole
							// branch.
							emptyList()
						}
					}
					.flatten()
					.map {
						"$name/$it"
					}.print()
			}
		} else {

			listOf(name).print()
		}
	}


	/**
	 * Reads a name, price and old price from each row of the first sheet of f.xlsx, skipping the
	 * header row. Each name is searched on the site in Chrome, and the products found get the file
	 * columns merged into their specs. Names with an empty result are saved to not-found.txt.
	 */
	private fun search() {
		System.setProperty("webdriver.chrome.driver", "/Users/user/Downloads/chromedriver")
		val items = Util.readExcel("f.xlsx").getSheetAt(0).rowIterator().asSequence().drop(1).map {
			mapOf("file name" to it.getString(0),
				"file price" to it.getString(1),
				"file old price" to it.getString(2)
			)
		}
		val notFound = linkedSetOf<String>()
		val driver = ChromeDriver()
		val pr = arrayListOf<Product>()
		// The browser is quit when the searches end, also after a failure.
		try {
			for (row in items) {
				// Waits a random 0.5 to 1.5 seconds before each search.
				Thread.sleep(Random.nextLong(500L, 1500L))
				driver.get("https://google.com/")
				// The two prefixes are stripped from the search text only; notFound records the
				// name as it appears in the file.
				val name = row["file name"]!!.remove("встр. духовка ", "встр. поверхность ")
				driver.get("https://rozetka.com.ua/search/?text=" + URLEncoder.encode(name, "utf8"))

				// Polls every 100 ms until a result list, a product page or the empty-result block
				// is present.
				while (true) {
					if (driver.existsCss("a.goods-tile__heading") || driver.existsCss("h1.product__title") || driver.existsCss(
							"div.catalog-empty"
						)) {
						break
					}
					Thread.sleep(100)
				}

				when {
					driver.existsCss("div.catalog-empty") -> {
						notFound.add(row["file name"]!!)
					}
					// A single match opens the product page directly, and its canonical address is
					// read from og:url.
					driver.existsCss("h1.product__title") -> {
						val metaUrl = driver.selectFirst("meta[property=\"og:url\"]")!!
						val prod = collectSingle(metaUrl.getAttribute("content"))
						if (prod.specs["ПРОДАВЕЦ"].equals("Rozetka", true)) prod.highlightColor = IndexedColors.GREEN.index
						prod.specs.putAll(row)
						pr += prod
					}
					driver.existsCss("a.goods-tile__heading") -> {
						val links = driver.select("a.goods-tile__heading")
						val products: List<Product> = links
							.map { tile ->						collectSingle(tile.getAttribute("href")).apply {
								if (specs["ПРОДАВЕЦ"].equals("Rozetka", true)) highlightColor = IndexedColors.GREEN.index
								specs += row
							} }
						// If any tile is sold by Rozetka, only the first such product is kept;
						// otherwise every tile is added. For example, tiles A, B (Rozetka) and C
						// (Rozetka) add only B.
						pr += products.firstOrNull { it.specs["ПРОДАВЕЦ"].equals("Rozetka", true) }?.run(::listOf)
							?: products
					}
				}
			}
		} finally {
			driver.quit()
		}
		Writer().writeXlsx(pr, "rozetka-search.xlsx")
		Util.writeFile(notFound, "not-found.txt")
	}

	/**
	 * Handles each sheet of rz.xlsx after the first five. Column 1 gives category links, which are
	 * expanded into product links. Each product's name and category path goes into a workbook
	 * named after the sheet.
	 */
	private fun collectNames() {
		val workbook = readExcel("rz.xlsx")
		workbook.drop(5).forEach {
			val name = it.sheetName
			name.print()
			val links: List<String> = it.rowIterator().asSequence().map { it.getString(1) }
				.map { if (it.contains(".ua/ua")) it else it.replace(".ua", ".ua/ua") }.map {
					RozetkaComUa.collectLinksCategory(it)
				}.flatten().distinct().toList()

			"Collected ${links.size} links for $name".print()

			val i = AtomicInteger()

			// Runs two workers, and the atomic counter keeps the progress count correct across
			// them.
			val wholeList =
				links.mapAsync(2) { link -> RozetkaComUa.collectNameCategory(link).also { "${i.incrementAndGet()}/${links.size}".print() } }
					.toMutableList()

			// Sorting by category keeps the products of one category on adjacent rows.
			if (wholeList.size > 1) wholeList.sortBy { it["category"] }
			writeRowsXlsx(wholeList, "$name.xlsx")
		}
	}

	/**
	 * Builds a Product from a product page. Passing doc skips the fetch, and when vars is given,
	 * the links of the product's variations are added to it.
	 */
	fun collectSingle(link: String, doc: Document? = null, vars: MutableSet<String>? = null): Product {
		link.print()

		val all = doc ?: link.gget()

		// The id is the last path segment with 'p' removed, so ".../p123456/" gives "123456".
		val id = link.trim('/').substringAfterLast('/').remove('p')

		if (vars != null) {
			// The slang cookie picks the response language from whether the link contains
			// ".ua/ua/".
			val body = ("https://product-api.rozetka.com.ua/v4/goods/get-variables-block?front-type=xl&country=UA&lang=ru&id=" + id).connect()
				.ignoreContentType(true)
				.cookie("slang", if (link.contains(".ua/ua/")) "ua" else "ru")
				.execute()
				.body()
			val json = Gson().fromJson<HashMap<String, Any>>(body, object : TypeToken<HashMap<String, Any>>() {}.type)
			val data = json["data"]
			// a list here means the product has no variations
			if (data !is List<*>) {
				// Adds the product href of every option value, deduplicated; the nested casts are
				// unchecked, so any other JSON shape throws.
				vars += (((data as Map<*, *>)["options"] as List<Map<*, *>>)
					.map { (it["values"] as List<Map<*, *>>)
						.map { ((it["product"] as Map<*, *>)["href"] as String) } }.flatten().distinct())
			}
		}

		// The state JSON sits in the rz-client-state script tag in its own short-entity form,
		// which unescapeHtml undoes before Gson parses it.
		val escapedState = all.html()
			.substringAfter("<script id=\"rz-client-state\" type=\"application/json\">")
			.substringBefore("</script>")

		val clientState = unescapeHtml(escapedState)


		val state = Gson().fromJson<HashMap<String, Any>>(clientState, object : TypeToken<HashMap<String, Any>>() {}.type)
		// The return inside the loop means only the first key containing "get-main" is used; if no
		// key matches, the throw after the loop is reached.
		for ((k, v) in state) {
			if (k.contains("get-main")) {
				val mainData = v.castTo<Map<String, Any>>()["body"].castTo<Map<String, Any>>()["data"].castTo<Map<String, Any>>()
				// Keeps only the images whose original.url is a String, so an entry without
				// "original" is dropped.
				val images: List<String> = mainData["images"].castTo<List<Map<String, Any>>>()
					.filter {
						it.containsKey("original") && it["original"].castTo<Map<String, Any>>()
							.containsKey("url") && it["original"].castTo<Map<String, Any>>()["url"] is String
					}
					.map {
						it["original"].castTo<Map<String, Any>>()["url"].castTo<String>()
					}

				// The characteristics address is built with or without a trailing '/' in the link.
				val specsDoc = if (all.exists("a[href$=\"/characteristics/\"]")) (link.trimEnd('/') + "/characteristics/").gget() else null
				val specs = mutableMapOf<String, String>()
				// The three file columns start empty so every product has them; search overwrites
				// them from the spreadsheet row.
				specs["file name"] = ""
				specs["file price"] = ""
				specs["file old price"] = ""
				if (specsDoc != null) {
					// Each item's first child gives the spec name and its second the value; a
					// value holding a sub-list becomes the list entries joined by ';'.
					specs.putAll(specsDoc.select("main.product-tabs__content section div.item")
						.map { it: Element ->
							it.child(0).text().trim() to it.child(1).text().trim().run {
								if (it.child(1).exists(":root ul.sub-list")) it.child(1)
									.select(":root ul.sub-list > li").eachText().joinToString(";") else this
							}
						}.toMutableMap())
				}
				// The price is cut from the raw HTML between "price":" and the next ", and '.'
				// becomes ',', so 1299.50 gives 1299,50. The rating is the text after ':' in the
				// rating span.
				return Product(all.textFirst("div.product-about__right-inner h1"),
					all.select("li.breadcrumbs__item > a > span").joinToString("/") { it.text() },
					images.joinToString(";"),
					all.htmlFirst("div.product-about__description-content", ""),
					all.html().substringAfter("\"price\":\"").substringBefore("\",").run { replace('.', ',') },
					"",
					all.selectFirst("div.rating > span")!!.ownText().substringAfter(':').trim(),
					"",
					all.exists("*.product-price__item > p.status-label--green"),
					specs,
					link
				)
			}
		}

		throw NoSuchElementException("Collection contains no element matching the predicate.")
	}

	/**
	 * Wraps the single product in a list for the collector.
	 */
	private fun collectProduct(link: String) = listOf(collectSingle(link))

	/**
	 * Reads the page count from the last pagination link, which throws if there is none. Each
	 * "<start>/page=N/" is then fetched in parallel, and tile links go into a concurrent set that
	 * merges duplicates.
	 */
	private fun collectLinksSeller(start: String): Collection<String> {
		val started = System.currentTimeMillis()
		val pages = start
			.gget()
			.select("a.pagination__link")
			.last()!!
			.text()
			.toInt()
		println("Collecting items list for seller $start")
		println("Found $pages pages. Thread count: $threads")

		val list = CopyOnWriteArraySet<String>()

		(1..pages).forEachAsync(threads) { x ->
			try {
				val html = pipe.passURL("$start/page=$x/")
				val doc = Util.parseHtml(html)
				println("$start page = $x/$pages")

				val urls = doc.select("h2.goods-tile__heading > a").href()
				list.addAll(urls)
			} catch (e: Exception) {
				e.printStackTrace(System.err)
			}
		}
		val total = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - started)
		println("Found ${list.size} items(not including variations) for seller $start. Total pages: $pages. Total time: $total seconds. Threads: $threads")
		return list
	}

	private fun collectLinksCategory(start: String): Collection<String> {
		val started = System.currentTimeMillis()
		val list = CopyOnWriteArraySet<String>()
		// Builds the page URL template. If the last segment is 'c' plus digits, "page=@page/" is
		// appended. Any other last segment becomes a ';'-joined filter, so ".../c80037/brand=lg/"
		// becomes ".../c80037/page=@page;brand=lg".
		val template = with(start.trim('/').substringAfterLast('/')) {
			when (if (this.isNotEmpty()) this[0] else 's') {
				'c' -> if (this.remove('c').toIntOrNull() != null) start + "page=@page/" else start.trim('/').replaceLast(
					"/",
					"/page=@page;"
				)
				else -> start.trim('/').replaceLast("/", "/page=@page;")
			}
		}

		// Without pagination links the category counts as a single page.
		val pages = start.print()
			.gget()
			.select("a.pagination__link")
			.lastOrNull()
			?.text()
			?.toInt() ?: 1

		println("Collecting items list for category $start")
		println("Found $pages pages. Thread count: $threads")

		(1..pages).forEachAsync(threads) { x ->
			try {
				val html = pipe.passURL(template.replace("@page", x.toString()))
				val page = Util.parseHtml(html)
				println("$start page = $x/$pages")

				val urls = page.select("h2.goods-tile__heading > a").href()
				list.addAll(urls)
			} catch (e: Exception) {
				e.printStackTrace(System.err)
			}
		}

		val total = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - started)
		println("Found ${list.size} items(not including variations) for category $start. Total pages: $pages. Total time: $total seconds. Threads: $threads")
		return list
	}

	/**
	 * CSS lookups on the live browser DOM; selectFirst gives null when nothing matches.
	 */
	private fun ChromeDriver.select(selector: String) = this.findElements(By.cssSelector(selector))
	private fun ChromeDriver.selectFirst(selector: String) = this.findElements(By.cssSelector(selector)).firstOrNull()

	// retries every 10 seconds until the page is parsed
	private fun collectNameCategory(link: String): Map<String, String> = try {
		// Yields the product title and the breadcrumbs joined by '/'.
		val all = link.gget()
		val name = all.textFirst("h1.product__title")

		val category = all.select("li.breadcrumbs__item > a > span").joinToString("/") { it.text() }

		mapOf(
			"category" to category,
			"name" to name
		)
	} catch (e: Exception) {
		e.printStackTrace(System.err)

		Thread.sleep(TimeUnit.SECONDS.toMillis(10L))
		// Each retry is a recursive call, so every failed attempt adds a stack frame.
		collectNameCategory(link)
	}
}
