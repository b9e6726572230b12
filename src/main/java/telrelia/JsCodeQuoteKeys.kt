/*
 * Rewrites a regex match by quoting the text before its first colon, so a match such as a: becomes
 * "a":.
 */
package telrelia

import kotlin.text.MatchResult
import kotlin.text.substringBefore

object JsCodeQuoteKeys : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult): CharSequence = "\"" + it.value.substringBefore(':') + "\":"
}
