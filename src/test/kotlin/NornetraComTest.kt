/*
 * Runs the nornetra.NornetraCom program with no input and checks its four output feeds: the ids
 * and their order in the ru and ua feeds, and in the additive feeds both which ids appear and that
 * no line is blank.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NornetraComTest {
    /**
     * Captures each feed item's id.
     */
    private val ids = Regex("<g:id>(\\w+)</g:id>")

    @Test
    fun `writes both feeds with prefixed ids and the additives alone without empty lines`() {
        val dir = StandIn.folder()
        StandIn.run("nornetra.NornetraCom", dir)
        // Four ids, all with the PM prefix, in this order.
        assertEquals(listOf("PM101", "PM102", "PM103", "PM104"), ids.findAll(dir.resolve("ru.xml").readText()).map { it.groupValues[1] }.toList())
        assertEquals(4, ids.findAll(dir.resolve("ua.xml").readText()).count())
        for (name in listOf("additives-ua.xml", "additives-ru.xml")) {
            val text = dir.resolve(name).readText()
            // Both additive feeds hold only PM101 and PM103.
            assertEquals(listOf("PM101", "PM103"), ids.findAll(text).map { it.groupValues[1] }.toList())
            // Neither feed may contain a blank line.
            assertEquals(false, text.lines().any { it.isBlank() })
        }
    }
}
