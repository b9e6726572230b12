/*
 * Drives the program as a separate process through StandIn. Each test types a mode, then a link or
 * file name, then an output file name on standard input, and reads back what the program wrote
 * into its run folder. One test covers each mode and output format: a single link written as CSV,
 * a category written as XLS, a seller written as XLSX, and a links file written as XML. The last
 * test checks that a bad answer makes the program ask again.
 */
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RozetkaComUaTest {
    private val hdmi = "https://rozetka.com.ua/ua/kabel-hdmi/p1001/"

    /**
     * Builds a fresh folder holding the given files, runs the program in it, and returns both, so
     * a test can read written files and console output together.
     */
    private fun run(input: String, vararg files: Pair<String, String>): Pair<File, StandIn.Run> =
        StandIn.folder(*files).let { it to StandIn.run("rozetka.RozetkaComUa", it, input) }

    @Test
    fun `single writes the product as csv`() {
        val (dir, _) = run("single\n$hdmi\nout.csv\n")
        val lines = dir.resolve("out.csv").readLines()
        assertEquals(2, lines.size)
        // Only the fixed leading columns and the last three characteristic columns of the header
        // are pinned, so characteristic columns in between may vary without failing.
        assertEquals(true, lines[0].startsWith("title,category,images,description,price,") && lines[0].endsWith(",Довжина,Роз’єми,Виробник"))
        val images = (1..2).joinToString(";") { "https://content.rozetka.com.ua/goods/images/original/1001-$it.jpg" }
        // The price contains a comma, so CSV quoting wraps it. Consecutive commas are columns left
        // empty. The two image links share one field joined by a semicolon.
        assertEquals("Кабель HDMI,Головна/Комп’ютери,$images,<p>Опис Кабель HDMI</p>,\"349,00\",,1001,,true,$hdmi,,,,1.5 м,USB-A;USB-C,acme", lines[1])
    }

    @Test
    fun `category reads every page, with or without filters, as xls`() {
        val (dir, _) = run("category\nhttps://rozetka.com.ua/ua/kabeli/c80004/\nout.xls\n")
        val rows = StandIn.sheet(dir.resolve("out.xls"))
        assertEquals(listOf("1001", "1002", "1003"), rows.mapNotNull { it["sku"] }.sorted())
        assertEquals(listOf("129,50", "false"), rows.first { it["sku"] == "1002" }.let { listOf(it["price"], it["available"]) })
        // A filter segment in the category link cuts the three products down to two, so the filter
        // must survive the walk over every page.
        val (filtered, _) = run("category\nhttps://rozetka.com.ua/ua/kabeli/c80004/producer=acme/\nout.xls\n")
        assertEquals(listOf("1001", "1003"), StandIn.sheet(filtered.resolve("out.xls")).mapNotNull { it["sku"] }.sorted())
    }

    @Test
    fun `seller reads every page as xlsx`() {
        val (dir, _) = run("seller\nhttps://rozetka.com.ua/ua/seller/acme\nout.xlsx\n")
        val rows = StandIn.sheet(dir.resolve("out.xlsx")).associateBy { it["sku"] }
        assertEquals(setOf("1003", "1004", "1005"), rows.keys)
        // The last check reads an empty string, not null: product 1005 has a cell in the connector
        // column, but the cell holds no text.
        assertEquals(listOf("219,90", "USB-A;USB-C", ""), rows.getValue("1003")["price"].let { listOf(it, rows.getValue("1003")["Роз’єми"], rows.getValue("1005")["Роз’єми"]) })
    }

    @Test
    fun `file turns characteristics links back, lists a failing link in errors and goes on`() {
        val bad = "https://rozetka.com.ua/ua/none/p9/"
        val (dir, _) = run("file\nlinks.txt\nout.xml\n", "links.txt" to "$bad\nhttps://rozetka.com.ua/ua/kabel-usb/p1002/characteristics/\n")
        val xml = dir.resolve("out.xml").readText()
        // Only the working link becomes an offer, and it is marked unavailable. Its id is captured
        // from the offer tag.
        assertEquals(listOf("1002"), Regex("<offer available=\"false\" id=\"(\\d+)\">").findAll(xml).map { it.groupValues[1] }.toList())
        assertEquals(true, "<url>https://rozetka.com.ua/ua/kabel-usb/p1002/</url>" in xml && "<param name=\"Роз’єми\">USB-A;USB-C</param>" in xml)
        // The link that failed is the only text in errors.txt, once surrounding whitespace is
        // trimmed.
        assertEquals(bad, dir.resolve("errors.txt").readText().trim())
    }

    @Test
    fun `an unknown mode and an unknown extension are asked again`() {
        // An unknown mode comes before the valid one, and an unsupported extension before .xlsx,
        // so both prompts must repeat before a file is written.
        val (dir, run) = run("some\nsingle\n$hdmi\nout.txt\nout.xlsx\n")
        assertEquals(true, "Запрос 'some' не найден" in run.output)
        // The formats prompt appearing twice shows the extension question was asked again exactly
        // once.
        assertEquals(2, Regex("Доступные форматы").findAll(run.output).count())
        assertEquals(1, StandIn.sheet(dir.resolve("out.xlsx")).size)
    }
}
