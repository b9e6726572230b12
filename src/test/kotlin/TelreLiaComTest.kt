/*
 * Runs the program with no typed input in a folder holding the list file x, a feed of four offers
 * and a copy of convert.php. It then checks the ru.xml the program writes. x keeps T1 and T3. The
 * result should hold three offers: the two kept ones under new ids, plus a variant of the first
 * that names it as PARENT SKU. The pictures are JPEG files written under images.
 */
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TelreLiaComTest {
    @Test
    fun `writes the kept offers with their variants and JPEG pictures`() {
        // Four offers, T1 to T4, each holding only its link.
        val feed = (1..4).joinToString("") { "<offer id=\"T$it\"><url>https://telrelia.com/item-$it/</url></offer>" }
        val dir = StandIn.folder("x" to "T1\nT3\n", "store_in_ua.xml" to "<yml_catalog><shop><offers>$feed</offers></shop></yml_catalog>",
            "convert.php" to File("stubs/convert.php").readText())
        StandIn.run("telrelia.TelreLiaCom", dir)
        val xml = dir.resolve("ru.xml").readText()
        val offers = Regex("<offer available=\"(\\w+)\" id=\"([^\"]+)\">(.*?)</offer>", RegexOption.DOT_MATCHES_ALL).findAll(xml).toList()
        assertEquals(listOf("TL-1", "TL-2", "TL.3"), offers.map { it.groupValues[2] })
        val first = offers[0].groupValues[3]
        // In this output the price tag holds the larger value and oldprice the smaller.
        assertEquals(true, "<url>https://telrelia.com/ru/item-1/</url>" in first && "<price>1499</price>" in first && "<oldprice>1299</oldprice>" in first)
        assertEquals(true, "<picture>http://203.0.113.10/store_in_ua/images/TL-1_2.jpg</picture>" in first && "<vendor>Telrelia</vendor>" in first)
        assertEquals("<param name=\"PARENT SKU\">TL-1</param>", Regex("<param name=\"PARENT SKU\">[^<]+</param>").find(offers[1].groupValues[3])?.value)
        // a SKU with a dot keeps one JPEG for each picture
        assertEquals(listOf("TL.3_1.jpg", "TL.3_2.jpg"), Regex("images/(TL\\.3_\\d\\.jpg)</picture>").findAll(offers[2].groupValues[3]).map { it.groupValues[1] }.toList().sorted())
        val jpeg = dir.resolve("images/TL.3_1.jpg").readBytes()
        // The first two bytes must be the JPEG start marker, compared as unsigned values.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
    }
}
