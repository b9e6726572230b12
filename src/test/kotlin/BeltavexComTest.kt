/*
 * End-to-end checks of the beltavex.BeltavexCom program. Each test runs it through StandIn in its
 * own folder, with typed answers or arguments, then reads beltavex.xml or beltavex.xlsx. The tests
 * cover the xml argument, the category and all commands, the language chosen by a cookie file, and
 * the exit status for an unknown command.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BeltavexComTest {
    /**
     * The category page given as the answer to the category command.
     */
    private val categories = "https://beltavex.com/uk/c7-kolyaski.html"

    @Test
    fun `xml collects the eight categories without asking`() {
        val dir = StandIn.folder()
        StandIn.run("beltavex.BeltavexCom", dir, args = listOf("xml"))
        val xml = dir.resolve("beltavex.xml").readText()
        // The xml run is expected to produce 16 offers.
        assertEquals(16, Regex("<offer ").findAll(xml).count())
        // Takes the body of offer BX-9, which is out of stock.
        val offer = xml.substringAfter("<offer available=\"false\" id=\"BX-9\">").substringBefore("</offer>")
        // Its price is empty and is followed by a numeric categoryId and its picture, in the order
        // writeXml uses.
        assertEquals(true, offer.contains(Regex("<price/>\\s*<categoryId>\\d+</categoryId>\\s*<picture>https://beltavex.com/img/9-main.jpg</picture>")))
        // PARENT SKU BX-1 is the mark addParent puts on every variant of a page.
        assertEquals(true, "<param name=\"MOD-Color\">Сірий 9</param>" in offer && "<param name=\"PARENT SKU\">BX-1</param>" in offer)
    }

    @Test
    fun `category reads every page and prices only what is in stock`() {
        val dir = StandIn.folder()
        StandIn.run("beltavex.BeltavexCom", dir, "category\n$categories\n")
        val rows = StandIn.sheet(dir.resolve("beltavex.xlsx"))
        // BX-3 and BX-4 are expected twice in the category rows.
        assertEquals(listOf("BX-3", "BX-4", "BX-3", "BX-4", "BX-5", "BX-6", "BX-7"), rows.map { it["sku"] })
        // Row 4 (BX-5) is priced 5000, and row 1 (BX-4) is priced 4500 with its title and
        // category. Row 5 (BX-6) has no price.
        assertEquals(listOf("5000", "4500", "", "Коляска 4", "Коляски"), listOf(rows[4]["price"], rows[1]["price"], rows[5]["price"], rows[1]["title"], rows[1]["category"]))
    }

    @Test
    fun `all collects the eight categories into the spreadsheet`() {
        val dir = StandIn.folder()
        StandIn.run("beltavex.BeltavexCom", dir, "all\n")
        // The all command gives as many rows as the xml run gives offers.
        assertEquals(16, StandIn.sheet(dir.resolve("beltavex.xlsx")).size)
    }

    @Test
    fun `the cookie file picks the language`() {
        // The cookie file names the language "ru".
        val dir = StandIn.folder("cookies.json" to """[{"domain": ".beltavex.com", "name": "language", "value": "ru"}]""")
        StandIn.run("beltavex.BeltavexCom", dir, "category\n$categories\n")
        val rows = StandIn.sheet(dir.resolve("beltavex.xlsx"))
        // Description, weight and colour of the first row are expected in Russian.
        assertEquals(listOf("<p>Описание 3</p>", "3 кг", "Серый 3"), listOf(rows[0]["description"], rows[0]["Вес"], rows[0]["MOD-Color"]))
    }

    @Test
    fun `an unknown command ends with status 1`() {
        val run = StandIn.run("beltavex.BeltavexCom", StandIn.folder(), "some\n")
        // The run must end with status 1 and print the message checked on the next line.
        assertEquals(1, run.exit)
        assertEquals(true, "Команда не найдена" in run.output)
    }
}
