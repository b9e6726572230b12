/*
 * Runs the program with a language, a mode and any file name or link, and reads the spreadsheet
 * named after the language. The all mode should walk the menu, its subcategories and every page.
 * The category mode should switch a Ukrainian link to Russian. The links and skus modes read their
 * lines from a file, and a missing file ends the run with status 1.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ZalneviaUaTest {
    private fun run(input: String, vararg files: Pair<String, String>) =
        StandIn.folder(*files).also { StandIn.run("zalnevia.ZalneviaUa", it, input) }

    @Test
    fun `all walks the menu, its subcategories and every page`() {
        // associateBy keeps one row per sku, so the key set shows which products were found.
        val rows = StandIn.sheet(run("ua\nall\n").resolve("zalnevia-UA.xlsx")).associateBy { it["sku"] }
        assertEquals(setOf("ZL-1", "ZL-2", "ZL-3", "ZL-4", "ZL-5"), rows.keys)
        // the regular price first, the sale price second
        assertEquals(listOf("100.0", "90.0"), listOf(rows.getValue("ZL-1")["price"], rows.getValue("ZL-1")["oldPrice"]))
        assertEquals(listOf("200.0", "200.0"), listOf(rows.getValue("ZL-2")["price"], rows.getValue("ZL-2")["oldPrice"]))
        // Characteristic columns are named in the chosen language, here colour in Ukrainian.
        assertEquals(listOf("false", "білий", "Кухня"), listOf(rows.getValue("ZL-3")["available"], rows.getValue("ZL-3")["Колір"], rows.getValue("ZL-3")["category"]))
        assertEquals("https://zalnevia.ua/image/1.jpg", rows.getValue("ZL-1")["images"])
    }

    @Test
    fun `category switches a Ukrainian link to Russian`() {
        val rows = StandIn.sheet(run("ru\ncategory\nhttps://zalnevia.ua/dim/kuhnya\n").resolve("zalnevia-RU.xlsx"))
        // mapNotNull drops rows without a link column, and sorting ignores the order of
        // collection.
        assertEquals((1..3).map { "https://zalnevia.ua/ru/product-$it" }, rows.mapNotNull { it["link"] }.sorted())
        assertEquals("белый", rows[0]["Цвет"])
    }

    @Test
    fun `links collects the file's products`() {
        // One link is Ukrainian and one Russian, yet both rows land in the UA file.
        val dir = run("ua\nlinks\nlinks.txt\n", "links.txt" to "https://zalnevia.ua/product-4\nhttps://zalnevia.ua/ru/product-5\n")
        assertEquals(listOf("Товар 4", "Товар 5"), StandIn.sheet(dir.resolve("zalnevia-UA.xlsx")).mapNotNull { it["title"] }.sorted())
    }

    @Test
    fun `skus collects the first page of each query's results`() {
        val dir = run("ru\nskus\nq.txt\n", "q.txt" to "товар 1\nтовар 5\n")
        // Only the first results page is read, so each query yields exactly its one product here.
        assertEquals(listOf("ZL-1", "ZL-5"), StandIn.sheet(dir.resolve("zalnevia-RU.xlsx")).mapNotNull { it["sku"] }.sorted())
    }

    @Test
    fun `a missing file ends with status 1`() {
        val dir = StandIn.folder()
        val run = StandIn.run("zalnevia.ZalneviaUa", dir, "ua\nlinks\nnone.txt\n")
        assertEquals(1, run.exit)
        assertEquals(true, "Файл не найден" in run.output)
    }
}
