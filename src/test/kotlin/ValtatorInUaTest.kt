/*
 * Runs the program once per mode. Each run answers a language prompt, then a mode, then any file
 * name or link, and reads the spreadsheet named after the chosen language. Modes covered are all,
 * links, sku and category. The last test checks that an unknown language is asked again and that a
 * missing links file ends the run with status 1.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ValtatorInUaTest {
    /**
     * Slugs of the three panel modifications; the expected link lists extend them with three
     * further products.
     */
    private val panel = listOf("panel-5-8", "panel-6-8", "panel-5-9")

    /**
     * Returns only the folder; the run's exit status and output are dropped.
     */
    private fun run(input: String, vararg files: Pair<String, String>) =
        StandIn.folder(*files).also { StandIn.run("valtator.ValtatorInUa", it, input) }

    @Test
    fun `all collects the sitemap with every modification`() {
        val dir = run("ua\nall\n")
        val rows = StandIn.sheet(dir.resolve("valtator-UA.xlsx"))
        // Rows follow the sitemap's order, and every modification is its own row.
        assertEquals((panel + listOf("klei", "plintus", "pidkladka")).map { "https://valtator.in.ua/$it/" }, rows.map { it["link"] })
        assertEquals(listOf("PN1-5_2-8", "PN1-6_2-8", "PN1-5_2-9"), rows.take(3).map { it["sku"] })
        // Variants keep the base code in ORIGINAL SKU, and point through PARENT SKU to the first
        // modification's sku.
        assertEquals(listOf("PN", "Ясен", "180x22", "PN1-5_2-8"), listOf(rows[1]["ORIGINAL SKU"], rows[1]["MOD-Колір"], rows[2]["MOD-Розмір"], rows[2]["PARENT SKU"]))
        assertEquals((1..3).joinToString(";") { "https://valtator.in.ua/content/images/panel-5-8-$it.jpg" }, rows[0]["images"])
        assertEquals(listOf("Головна/Підлога", "false"), listOf(rows[4]["category"], rows[4]["available"]))
        // After this mode, x.txt in the run folder holds four lines.
        assertEquals(4, dir.resolve("x.txt").readLines().size)
    }

    @Test
    fun `links collects the file's products in the chosen language`() {
        val rows = StandIn.sheet(run("ru\nlinks\nl.txt\n", "l.txt" to "https://valtator.in.ua/plintus/\n").resolve("valtator-RU.xlsx"))
        assertEquals(listOf("Плинтус", "Главная/Пол", "https://valtator.in.ua/ru/plintus/"), listOf(rows[0]["title"], rows[0]["category"], rows[0]["link"]))
    }

    @Test
    fun `sku searches each query and keeps it with the products it found`() {
        val rows = StandIn.sheet(run("ru\nsku\nq.txt\n", "q.txt" to "клей\nпідкладка\n").resolve("valtator-RU.xlsx"))
        // Each row carries the query that found it, a Ukrainian query included, in the Russian
        // search-query column.
        assertEquals(listOf("KL" to "клей", "PD" to "підкладка"), rows.map { it["sku"] to it["Поисковый запрос"] })
    }

    @Test
    fun `category follows subcategories and pages until a 404`() {
        val rows = StandIn.sheet(run("ru\ncategory\nhttps://valtator.in.ua/ru/pidloha/\n").resolve("valtator-RU.xlsx"))
        // Compared sorted, because walking subcategories and pages need not follow the sitemap's
        // order.
        assertEquals((panel + listOf("klei", "plintus", "pidkladka")).map { "https://valtator.in.ua/ru/$it/" }.sorted(), rows.mapNotNull { it["link"] }.sorted())
        // The first MOD- column of that row is expected to carry the Russian colour name.
        assertEquals("Цвет", rows.first { it["sku"] == "PN1-6_2-8" }.keys.first { it.startsWith("MOD-") }.removePrefix("MOD-"))
    }

    @Test
    fun `an unknown language is asked again, and a missing file ends with status 1`() {
        val dir = StandIn.folder()
        val run = StandIn.run("valtator.ValtatorInUa", dir, "en\nua\nlinks\nnone.txt\n")
        // The language prompt shows twice because en is refused.
        assertEquals(2, Regex("Выберите язык").findAll(run.output).count())
        assertEquals(1, run.exit)
        assertEquals(true, "Файл не найден" in run.output)
    }
}
