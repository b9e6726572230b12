/*
 * Runs the program with no typed input. It checks six spreadsheets, three listings in each of two
 * languages, named tri_, then the language, then the listing, with every modification as its own
 * row.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ZenleVelComTest {
    @Test
    fun `writes the six listings into six spreadsheets with every modification`() {
        val dir = StandIn.folder()
        StandIn.run("zenlevel.ZenleVelCom", dir)
        for (lang in listOf("ua", "ru")) {
            // Russian links carry a ru/ path segment; Ukrainian ones carry none.
            val root = "https://zenlevel.com.ua/" + if (lang == "ru") "ru/" else ""
            val afirmax = StandIn.sheet(dir.resolve("tri_${lang}_afirmax.xlsx"))
            assertEquals(listOf("panel-5-8", "panel-6-8", "panel-5-9", "klei").map { "$root$it/" }, afirmax.map { it["link"] })
            // The second row is a variant: its ORIGINAL SKU is the base code and its PARENT SKU is
            // the first row's sku.
            assertEquals(listOf("PN1-6_2-8", "PN", "PN1-5_2-8"), listOf(afirmax[1]["sku"], afirmax[1]["ORIGINAL SKU"], afirmax[1]["PARENT SKU"]))
            assertEquals(listOf("PT"), StandIn.sheet(dir.resolve("tri_${lang}_berry_alloc.xlsx")).map { it["sku"] })
            assertEquals(listOf("PD"), StandIn.sheet(dir.resolve("tri_${lang}_republic.xlsx")).map { it["sku"] })
        }
        assertEquals("120x20", StandIn.sheet(dir.resolve("tri_ru_afirmax.xlsx"))[0]["MOD-Размер"])
    }
}
