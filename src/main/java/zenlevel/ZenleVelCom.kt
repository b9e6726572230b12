/*
 * Scrapes product catalog listings and writes one xlsx workbook per listing. For each listing
 * page, the product card links go to a Collector, which calls collectProduct for each link.
 * collectProductVariations turns one product link into the links of all its variants by posting
 * each modification choice to the page's load-modification endpoint. collectSingle then parses
 * each variant page into a Product, and addParent is applied to the resulting list.
 */
package zenlevel

import org.jsoup.Connection
import util.Util.addParent
import util.Util.attrWithPrefix
import util.Util.castTo
import util.Util.connect
import util.Util.contentFirst
import util.Util.defaultUserAgent
import util.Util.exists
import util.Util.fromJson
import util.Util.getCached
import util.Util.href
import util.Util.htmlFirst
import util.Util.print
import util.Util.remove
import util.Util.textFirst
import util.Util.xhr
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object ZenleVelCom {

    @JvmStatic
    fun main(args: Array<String>) {
	    val writer = Writer()
	    // Each key becomes the output file name with .xlsx appended; the six entries are three
	    // catalogs, each in a Ukrainian and a Russian language path.
	    val urls = mapOf(
		    "tri_ua_afirmax" to "https://zenlevel.com.ua/vinilova-pidloha-afirmax-spc/filter/page=all/",
		    "tri_ua_berry_alloc" to "https://zenlevel.com.ua/vinilovyi-laminat/berry-alloc/filter/page=all/",
		    "tri_ua_republic" to "https://zenlevel.com.ua/republic-vinil/filter/page=all/",
		    "tri_ru_afirmax" to "https://zenlevel.com.ua/ru/vinilova-pidloha-afirmax-spc/filter/page=all/",
		    "tri_ru_berry_alloc" to "https://zenlevel.com.ua/ru/vinilovyi-laminat/berry-alloc/filter/page=all/",
		    "tri_ru_republic" to "https://zenlevel.com.ua/ru/republic-vinil/filter/page=all/"
	    )
	    val root = "https://zenlevel.com.ua/"
		val collector = Collector(ZenleVelCom::collectProduct)
	    urls
		    .forEach { (outputName, url) ->
				val urls = url.getCached().select("div.catalogCard-view > a")
						.href(root)
		        // The whole product list for one listing is written before the next listing is
		        // fetched.
		        writer.writeXlsx("$outputName.xlsx", collector.collectProducts(urls))
	    }
	}

	private fun collectProduct(link: String): Collection<Product> = collectProductVariations(link)
		.map(ZenleVelCom::collectSingle)
		.addParent()

	private fun collectSingle(link: String): Product {
		val res = link.getCached()
		// Starts as the page's meta sku and is later suffixed with the chosen modification values.
		var sku = res.contentFirst("meta[itemprop=\"sku\"]")
		// Each modification becomes a pair of "MOD-" plus its title and the text of its
		// non-clickable anchor; pairs without such an anchor are dropped.
		val mods = res.select("div.modification")
				.map {
					"MOD-${it.textFirst(":root div.modification__title").remove("\n").trim()}" to it.selectFirst(":root a[onclick=\"return false;\"]").let { anchor ->
						var text = anchor?.text()?.trim()
						// an empty anchor text falls back to its title
						if (text?.isBlank() == true) text = anchor.attr("title")
						text
					}
				}
				.filter { it.second != null }
				.map { it.castTo<Pair<String, String>>() }
		// Appends the modification inputs without a separator before the first; for sku A1 with
		// inputs color=5 and size=2 the result is A1color-5_size-2. With no modifications the sku
		// is unchanged.
		sku += res.select("div.modification")
				.joinToString("_") {
					val input = it.selectFirst(":root input")
					input.attr("data-prop") + "-" + input.attr("value")
				}
		return Product(
				res.textFirst("h1.product-title"),
				res.select("div.breadcrumbs-i [itemprop=\"item\"]")
						.dropLast(1)
						.joinToString("/") { it.text() },
				res.select("a.gallery__thumb-link")
						.attrWithPrefix("data-href", "https://zenlevel.com.ua")
						.toMutableSet()
						.apply {
							// The images from three gallery selectors are merged into one
							// insertion-ordered set, so a URL found by more than one selector
							// appears once.
							addAll(res.select("li.gallery__item a")
									.attrWithPrefix("href", "https://zenlevel.com.ua"))
							addAll(res.select("span.gallery__link")
									.attrWithPrefix("data-href", "https://zenlevel.com.ua"))
						}
						.joinToString(";"),
				res.htmlFirst("div.product-description", ""),
				res.contentFirst("meta[itemprop=\"price\"]", ""),
				"",
				sku = sku,
				sku,
				res.select("div.product-header__availability--out-of-stock").isEmpty(),
				res.select("tr.product-features__row")
						.map { it.selectFirst(":root th").text().trim() to it.selectFirst(":root td").text().trim() }
						.toMap().toMutableMap()
						.apply {
							// Keeps the unsuffixed sku, because the sku variable was changed
							// above; modification pairs are added last and replace any feature
							// with the same key.
							put("ORIGINAL SKU", res.contentFirst("meta[itemprop=\"sku\"]"))
							putAll(mods)
						},
				link
		)
    }

	/**
	 * Returns nothing for pages containing a catalog card image, and only the given link when
	 * there is no modification form.
	 */
	private fun collectProductVariations(link: String): Collection<String> {
		val all = link.getCached()
		val disabled = all.exists("a.catalogCard-image")
		if (disabled) return emptyList()
		val active = all.exists("form[data-action*=\"/catalog/load-modification/\"]")
		if (!active) return listOf(link)
		val api = all.selectFirst("form[data-action*=\"/catalog/load-modification/\"]")!!.attrWithPrefix("data-action", "https://zenlevel.com.ua/")
		val mods = all.select("form[data-action*=\"/catalog/load-modification/\"] div.modification")
		val links = mutableSetOf(link)
		// For every modification, each of its anchor values is posted together with the current
		// values of the other modifications; the returned link is one variant URL.
		for (idx in mods.indices) {
			idx.print()
			// the current values of all other modifications are sent along with the request
			val data = mods
					.filterIndexed { index, _ -> index != idx }
					.map { it.selectFirst(":root input") }
					.map { it!!.attr("data-prop") to it.attr("value") }
            // The field name carries the posted value, while data-prop is appended to the endpoint
            // path.
            val name = mods[idx].selectFirst(":root input")!!.attr("name")
			val localName = mods[idx].selectFirst(":root input")!!.attr("data-prop")
			mods[idx]
					.select(":root a")
					.attrWithPrefix("data-value")
					.forEach { value ->
						val connection = "$api$localName/".print().connect()
								.xhr()
								.ignoreContentType(true)
								.method(Connection.Method.POST)
								.defaultUserAgent()
								.data(name, value)
						data.forEach { (k, v) -> connection.data(k, v) }
						// The reply is expected to be a JSON object whose "response" object holds
						// a relative "link".
						val response = connection.execute().body().fromJson<Map<*, *>>()["response"].castTo<Map<*, *>>()
						val newLink = "https://zenlevel.com.ua" + response["link"].castTo<String>()
						links.add(newLink)
					}
		}
		println(links)
		links.add(link)
		// A missing link concatenated onto the root yields text ending in "uanull", so such
		// entries are dropped. The set has already removed duplicate links.
		return links.filter { !it.endsWith("uanull") }
    }

}
