/*
 * Turns %20 back into spaces, URL-encodes the text as UTF-8, then writes spaces as %20 instead of
 * +, so "a%20b" stays "a%20b" and does not become "a%2520b".
 */
package unnamed

import java.net.URLEncoder

internal object ImageUrlEncoder : (String) -> CharSequence {
    override fun invoke(imageUrl: String): CharSequence
            = URLEncoder.encode(imageUrl.replace("%20", " "), "utf8").replace("+", "%20")
}
