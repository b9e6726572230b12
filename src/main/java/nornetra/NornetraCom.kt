/*
 * Downloads two language versions of a product feed, prefixes every item id, keeps only items
 * whose product type starts with one category name, and writes the filtered documents to files.
 * For each language, main runs loadFeed, then additives, then Util.write and blank-line removal,
 * so the unfiltered feed file is saved before any item is dropped.
 */
package nornetra

import org.w3c.dom.Document
import util.Util

object NornetraCom {
    @JvmStatic
    fun main(args: Array<String>) {
        val ua = loadFeed("https://shop.example/marketplace-integration/google-feed/FEED_TOKEN?langId=3", "ua.xml")
        val ru = loadFeed("https://shop.example/marketplace-integration/google-feed/FEED_TOKEN?langId=1", "ru.xml")
        additives(ua)
        additives(ru)
        Util.write(ua, "additives-ua.xml")
        Util.write(ru, "additives-ru.xml")
        Util.removeEmptyLines("additives-ua.xml")
        Util.removeEmptyLines("additives-ru.xml")
    }

    // Downloads the feed, prefixes every item's g:id with "PM" and saves it to the given file.
    private fun loadFeed(link: String, file: String): Document {
        val body = Util.largeBody(Util.connect(link)).ignoreContentType(true).execute().body()
        val data = Util.parseXml(body)
        Util.toList(data.getElementsByTagName("item")).forEach {
            Util.toList(it.childNodes).forEach {
                if (it.nodeName == "g:id")
                    it.textContent = "PM" + it.textContent
            }
        }
        Util.write(data, file)
        return data
    }

    // Removes every item whose first g:product_type does not start with "Добавки".
    private fun additives(doc: Document) {
        for (item in Util.toList(doc.getElementsByTagName("item"))) {
            // An item without g:product_type yields an empty string, which fails the prefix check,
            // so that item is removed.
            val cat = Util.toList(item.childNodes).firstOrNull { it.nodeName == "g:product_type" }?.textContent ?: ""
            if (!cat.startsWith("Добавки")) {
                // Removal assumes each item is a direct child of the channel element under the
                // document root.
                val channel = Util.toList(doc.firstChild.childNodes).first { it.nodeName == "channel" }
                channel.removeChild(item)
            }
        }
    }
}
