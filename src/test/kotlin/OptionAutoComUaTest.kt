/*
 * Runs the optionauto.OptionAutoComUa program twice in one folder. It checks the offers in
 * option.xml against sku.json, and checks that a second run gives every URL the same offer id.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OptionAutoComUaTest {
    /**
     * Groups: 1 is available, 2 is the id, 3 is the url, and 4 is the rest of the offer.
     * DOT_MATCHES_ALL lets an offer span lines, and the lazy .*? stops at the offer's own closing
     * tag.
     */
    private val offer = Regex("<offer available=\"(\\w+)\" id=\"([^\"]+)\">\\s*<url>([^<]+)</url>(.*?)</offer>", RegexOption.DOT_MATCHES_ALL)

    @Test
    fun `writes every product of the API with stock and vendor, and a second run keeps the ids`() {
        val dir = StandIn.folder()
        StandIn.run("optionauto.OptionAutoComUa", dir)
        val offers = offer.findAll(dir.resolve("option.xml").readText()).toList()
        assertEquals(4, offers.size)
        val bosch = offers.first { it.groupValues[3].endsWith("/bosch/0451103079") }.groupValues[4]
        // The BOSCH item must carry price, stock and vendor.
        assertEquals(true, "<price>295.0</price>" in bosch && "<stock_quantity>4.0</stock_quantity>" in bosch && "<vendor>BOSCH</vendor>" in bosch)
        val febi = offers.first { it.groupValues[3].endsWith("/febi/22011") }
        assertEquals("false", febi.groupValues[1])
        // An item with zero stock is written as unavailable, with stock_quantity 0.
        assertEquals(true, "<stock_quantity>0</stock_quantity>" in febi.groupValues[4])
        val ids = offers.associate { it.groupValues[3] to it.groupValues[2] }
        // The ids in sku.json must be exactly the offer ids.
        assertEquals(ids.values.toSet(), Regex("\"([0-9_]+)\"").findAll(dir.resolve("sku.json").readText()).map { it.groupValues[1] }.toSet())

        StandIn.run("optionauto.OptionAutoComUa", dir)
        // The second run must give every URL the same id as the first.
        assertEquals(ids, offer.findAll(dir.resolve("option.xml").readText()).associate { it.groupValues[3] to it.groupValues[2] })
    }
}
