package unnamed

import kotlin.jvm.internal.Ref

/** A new category with the next number of [id]. */
internal fun writeXmlSpecialCreateCategory(id: Ref.LongRef, name: String, parent: String?) =
    WriteXmlSpecialCategory(name, parent, (++id.element).toString())
