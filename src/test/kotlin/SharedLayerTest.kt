/*
 * Tests Collector and Writer in-process, without the local server. The collector test covers
 * retrying and listing a failing link. The writer test covers splitting spreadsheets by count and
 * numbering categories in an XML feed. Every product comes from one helper, where the category
 * string holds slash-separated levels.
 */
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

class SharedLayerTest {
    /**
     * Only the sku, the category and the link vary. The sku is passed in two argument positions.
     */
    private fun product(sku: String, category: String) =
        Product(sku, category, "", "", "1", "", sku, "", true, mutableMapOf(), "https://shop.example/$sku")

    @Test
    fun `the collector retries a failing link, then lists it and goes on`() {
        // The counter is shared across all links, so flaky fails only on the very first call
        // overall and succeeds when retried.
        var calls = 0
        val collector = Collector<String, String> { link ->
            calls++
            if (link == "bad" || (link == "flaky" && calls == 1)) error("no answer") else listOf(link)
        }.retryAmount(1)
        // With retryAmount(1), flaky passes on its second try, while bad fails both tries and is
        // left out. Input order is kept in the result.
        assertEquals(listOf("flaky", "good"), collector.collectProducts(listOf("flaky", "bad", "good")))
        assertEquals(listOf("bad"), collector.notCollected)
    }

    @Test
    fun `the writer splits spreadsheets by count and numbers the categories of a feed`() {
        val dir = Files.createTempDirectory("writer").toFile()
        val products = listOf(product("A", "Дім/Кухня"), product("B", "Дім/Ванна"), product("C", "Сад"))
        Writer().splitFilesByCount(2).writeXlsx(dir.resolve("p").path, products)
        // Split by two, three products give p-1.xlsx with A and B, then p-2.xlsx with C alone.
        assertEquals(listOf(listOf("A", "B"), listOf("C")), (1..2).map { n -> StandIn.sheet(dir.resolve("p-$n.xlsx")).map { it["sku"] } })
        Writer().writeXml(dir.resolve("p.xml").path, products)
        val categories = Regex("<category id=\"(\\d+)\"(?: parentId=\"(\\d+)\")?>([^<]+)</category>").findAll(dir.resolve("p.xml").readText())
            .map { it.groupValues.drop(1).joinToString(" ") }.toList()
        // Categories are numbered by first appearance, parent before child: Дім 1, Кухня 2 under
        // 1, Ванна 3 under 1, and Сад 4 with no parent, which leaves the middle field empty.
        assertEquals(listOf("1  Дім", "2 1 Кухня", "3 1 Ванна", "4  Сад"), categories)
        // Each offer points at the number of its deepest category level.
        assertEquals(listOf("2", "3", "4"), Regex("<categoryId>(\\d+)</categoryId>").findAll(dir.resolve("p.xml").readText()).map { it.groupValues[1] }.toList())
    }
}
