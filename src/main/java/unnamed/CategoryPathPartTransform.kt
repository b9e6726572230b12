package unnamed

internal object CategoryPathPartTransform : (WriteXmlSpecialCategory) -> CharSequence {
    /** A category stands in a path by its name. */
    override fun invoke(category: WriteXmlSpecialCategory): CharSequence = category.name
}
