/*
 * Runs the program with no typed input in a folder holding zennonia.txt with four product links.
 * It checks two spreadsheets: jab.xlsx in Ukrainian and jab-ru.xlsx in Russian. Both should have
 * one row per product, with each variant written once.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ZennoniaUaTest {
    @Test
    fun `writes one row per product of zennonia txt, variants once, in both languages`() {
        // The two colour variants of one product are separated by another link, yet come out as
        // the first two rows.
        val links = listOf("iphone-15-black", "airpods-pro", "iphone-15-blue", "watch-9").joinToString("\n") { "https://zennonia.ua/$it/" }
        val dir = StandIn.folder("zennonia.txt" to links)
        StandIn.run("zennonia.ZennoniaUa", dir)
        val rows = StandIn.sheet(dir.resolve("jab.xlsx"))
        assertEquals(listOf("iPhone 15 Black", "iPhone 15 Blue", "AirPods Pro", "Apple Watch 9"), rows.map { it["title"] })
        // a new and an old price become regular price first, sale price second
        assertEquals(listOf("41999", "38999"), listOf(rows[0]["price"], rows[0]["oldPrice"]))
        // A product with a single price gets that price and an empty oldPrice.
        assertEquals(listOf("38999", ""), listOf(rows[1]["price"], rows[1]["oldPrice"]))
        assertEquals(listOf("Black", "Blue"), rows.take(2).map { it["MOD-Колір"] })
        assertEquals("https://zennonia.ua/image/iphone-15-black-1.jpg;https://zennonia.ua/image/iphone-15-black-2.jpg", rows[0]["images"])
        val ru = StandIn.sheet(dir.resolve("jab-ru.xlsx"))
        assertEquals(4, ru.size)
        // Russian links use the rus path segment.
        assertEquals("https://zennonia.ua/rus/iphone-15-blue/", ru[1]["link"])
        assertEquals("Blue", ru[1]["MOD-Цвет"])
    }
}
