/*
 * Ignores its argument and builds a category for sub under the id of the last entry in path,
 * passing the shared id holder to writeXmlSpecialCreateCategory. It then stores the result in
 * categories under the path parts joined with '/', then '/' and sub.
 */
package unnamed

import kotlin.jvm.internal.Ref
import util.Util

internal class WriteXmlSpecialGetCategory(
    val sub: String,
    val path: List<WriteXmlSpecialCategory>,
    val id: Ref.LongRef,
    val categories: MutableMap<String, WriteXmlSpecialCategory>
) : (String) -> WriteXmlSpecialCategory {
    override fun invoke(s: String): WriteXmlSpecialCategory = sub.let {
        // path must not be empty, because last() throws NoSuchElementException on an empty list.
        writeXmlSpecialCreateCategory(id, it, path.last().id)
    }.also {
        categories.put(with(Util) { path.joinToString('\u002F', transform = CategoryPathPartTransform) } + '\u002F' + sub, it)
    }
}
