/*
 * Builds a "q=" query fragment, URL-encoding the text as UTF-8 unless already encoded.
 */
package util.translator

import java.net.URLEncoder

class QueryParam(private val encoded: Boolean) : (String) -> CharSequence {
  override fun invoke(text: String): CharSequence {
    val q = if (encoded) text else URLEncoder.encode(text, "utf-8")
    return "q=$q"
  }
}
