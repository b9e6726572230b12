/*
 * Checks three helpers by their output. QueryParam encodes text or passes it through,
 * JsCodeQuoteKeys serves as the replacement of Regex.replace, and PackageVersion reports its
 * version.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.teldaren.jackson.PackageVersion
import telrelia.JsCodeQuoteKeys
import util.translator.QueryParam

class HelpersTest {
    @Test
    fun `QueryParam encodes unless told the text is encoded`() {
        // false encodes: "a b&c" gives q=a+b%26c. true keeps "a%20b" as it is.
        assertEquals("q=a+b%26c", QueryParam(false)("a b&c"))
        assertEquals("q=a%20b", QueryParam(true)("a%20b"))
    }

    @Test
    fun `JsCodeQuoteKeys quotes the keys of js code`() {
        // Each matched "key:" is replaced by the quoted key, so the result reads as JSON.
        assertEquals("{\"price\": 5, \"qty\": 2}", Regex("\\w+:").replace("{price: 5, qty: 2}", JsCodeQuoteKeys))
    }

    @Test
    fun `PackageVersion gives its version`() {
        assertEquals("4.1.0", PackageVersion.version().toString())
    }
}
