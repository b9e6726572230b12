/*
 * Runs the program with a language and a command and checks the spreadsheet named after the
 * language. The all command should collect every product across categories, subcategories and
 * pages, with prices, images, vendor and availability. The category command should switch a
 * Ukrainian link to the chosen language. An unknown command ends the run with status 1.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class VrodaUaComTest {
    @Test
    fun `all collects the eight categories with their subcategories and pages`() {
        val dir = StandIn.folder()
        StandIn.run("jalnovex.VrodaUaCom", dir, "ua\nall\n")
        val rows = StandIn.sheet(dir.resolve("vroda-UA.xlsx")).associateBy { it["sku"] }
        // associateBy keeps one row per sku, so this counts eleven distinct skus.
        assertEquals(11, rows.size)
        val first = rows.getValue("VR-1")
        assertEquals("Головна/Техніка/Машинки", first["category"])
        // price is a whole number, while oldPrice has two decimals.
        assertEquals(listOf("150", "100.00"), listOf(first["price"], first["oldPrice"]))
        assertEquals("https://vroda-ua.com/image/1-a.jpg;https://vroda-ua.com/image/1-b.jpg", first["images"])
        assertEquals("Moser", first["vendor"])
        assertEquals("false", rows.getValue("VR-2")["available"])
        assertEquals("Головна/Техніка/Тримери", rows.getValue("VR-4")["category"])
        assertEquals("Головна/Сушуари", rows.getValue("VR-17")["category"])
    }

    @Test
    fun `category follows the language button to the chosen language`() {
        val dir = StandIn.folder()
        // A Ukrainian category link is given with ru chosen; links in the result carry the ru
        // path.
        StandIn.run("jalnovex.VrodaUaCom", dir, "ru\ncategory\nhttps://vroda-ua.com/profesiyna-tehnika-dlya-strizhki\n")
        val rows = StandIn.sheet(dir.resolve("vroda-RU.xlsx"))
        assertEquals((1..4).map { "https://vroda-ua.com/ru/product-$it" }, rows.map { it["link"] })
        assertEquals("Главная/Техника/Машинки", rows[0]["category"])
        // The description is wrapped in a paragraph tag, which is removed before comparing; !!
        // fails the test if the column is missing.
        assertEquals("Описание 1", rows[0]["description"]!!.removeSurrounding("<p>", "</p>"))
    }

    @Test
    fun `an unknown command ends with status 1`() {
        val run = StandIn.run("jalnovex.VrodaUaCom", StandIn.folder(), "ua\nsome\n")
        assertEquals(1, run.exit)
        assertEquals(true, "Команда не найдена" in run.output)
    }
}
