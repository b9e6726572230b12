/*
 * Represents one product as an immutable data class, combining nested types for pricing, media,
 * shipping, guarantee and warranty with flat flags and identifiers.
 */
package auto.realtruck.response.product

/**
 * Every property except yotpoId is non-null, so Kotlin callers must supply each one. As a data
 * class, it gets equals, hashCode and copy generated over all these properties, and list fields
 * are compared element by element.
 */
data class Product(
    val actualPrice: ActualPrice,
    val averageRating: Double,
    val basePrice: BasePrice,
    val brand: Brand,
    val crumbs: List<Crumb>,
    val description: Description,
    val disableBestPrice: Boolean,
    val featureBlocks: List<FeatureBlock>,
    val features: Features,
    val gallery: List<Gallery>,
    val googleProductId: String,
    val guarantee: Guarantee,
    val guaranteedFit: String,
    val hasOverriddenFeatureBullets: Boolean,
    val hasOverriddenInstallGuide: Boolean,
    val installation: Installation,
    val isDealerOnly: Boolean,
    val isDisabled: Boolean,
    val isMadeInAmerica: Boolean,
    val isNew: Boolean,
    val isOutOfStock: Boolean,
    val mpn: String,
    val name: String,
    val orderBullets: List<String>,
    val orderNotes: String,
    val productLineSlug: String,
    val qtySelector: QtySelector,
    val shipping: Shipping,
    val sku: String,
    val skuSlug: String,
    val specSheet: List<SpecSheet>,
    val totalReviews: Int,
    val updatedAt: String,
    val warranty: Warranty,
    val yotpoId: String?,
)
