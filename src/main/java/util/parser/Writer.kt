/*
 * Turns collected products into files. The spreadsheet writers (CSV, XLS, XLSX) share rows(),
 * which fixes the column order: the ten FIELDS, then leadingSpecs, then every other spec key in
 * first-seen order. XLSX output can be split by a count set with splitFilesByCount, and a row is
 * filled when its product has highlightColor. writeXml builds a numbered category tree from each
 * product's '/'-separated path, then writes one offer per product using the offerID function. The
 * setters return the writer, so they chain before a write.
 */
package util.parser

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import unnamed.ExcelToXmlSku
import unnamed.WriteXmlSpecialCategory
import unnamed.WriteXmlSpecialGetCategory
import unnamed.writeXmlSpecialCreateCategory
import util.Util

/**
 * Writes products as a spreadsheet (a header row, then one row per product: its fields, then one
 * column per spec key) or as an offers feed.
 */
class Writer(private val leadingSpecs: List<String> = emptyList()) {
    /**
     * Gives each offer's id attribute in writeXml until offerID replaces it.
     */
    private var offerID: (Product) -> String = ExcelToXmlSku
    /**
     * Int.MAX_VALUE keeps every product in one file.
     */
    private var maxPerFile = Int.MAX_VALUE

    fun offerID(id: (Product) -> String) = apply { offerID = id }

    fun splitFilesByCount(count: Int) = apply { maxPerFile = count }

    /**
     * Every row has the same number of cells. A product without a key gets "".
     */
    private fun rows(products: Collection<Product>): List<List<String>> {
        // Example: for forCars with product specs {Вес, auto}, the columns after the fields are
        // Тип строки, auto, Вес.
        val keys = (leadingSpecs + products.flatMap { it.specs.keys }).distinct()
        return listOf(FIELDS + keys) + products.map { p ->
            listOf(p.title, p.category, p.images, p.description, p.price, p.oldPrice, p.sku, p.barcode,
                p.available.toString(), p.link) + keys.map { p.specs[it] ?: "" }
        }
    }

    /**
     * A value is quoted when it contains a comma, a quote or a line break, with inner quotes
     * doubled. Example: a"b,c becomes "a""b,c".
     */
    fun writeCsv(products: Collection<Product>, file: String) = File(file).writeText(rows(products).joinToString("\n") { row ->
        row.joinToString(",") { if (it.any { c -> c in ",\"\n\r" }) "\"" + it.replace("\"", "\"\"") + "\"" else it }
    } + "\n")

    fun writeXls(products: Collection<Product>, file: String) = writeSheet(HSSFWorkbook(), products, file)

    /** Writes [products] to [name] (.xlsx added when missing), split into numbered files past [splitFilesByCount]. */
    fun writeXlsx(name: String, products: Collection<Product>) {
        // Example: 2500 products with a count of 1000 give base-1, base-2 and base-3.xlsx. A count
        // of 0 makes chunked throw IllegalArgumentException.
        val base = name.removeSuffix(".xlsx")
        val parts = products.chunked(maxPerFile)
        // No products gives zero parts, so a single file with only a header is written.
        if (parts.size <= 1) writeSheet(XSSFWorkbook(), products, "$base.xlsx")
        else parts.forEachIndexed { i, part -> writeSheet(XSSFWorkbook(), part, "$base-${i + 1}.xlsx") }
    }

    /**
     * The same as writeXlsx(name, products), with the arguments in the other order.
     */
    fun writeXlsx(products: Collection<Product>, file: String) = writeXlsx(file, products)

    private fun writeSheet(workbook: Workbook, products: Collection<Product>, file: String) = workbook.use {
        val sheet = workbook.createSheet("products")
        // One style per distinct colour, shared by every row of that colour.
        val colours = products.mapNotNull { it.highlightColor }.distinct().associateWith { colour ->
            workbook.createCellStyle().apply {
                fillForegroundColor = colour
                setFillPattern(FillPatternType.SOLID_FOREGROUND)
            }
        }
        // A list so that row r can find its product at index r - 1.
        val list = products.toList()
        rows(list).forEachIndexed { r, values ->
            val row = sheet.createRow(r)
            // The header row (r = 0) is never styled.
            val style = if (r > 0) colours[list[r - 1].highlightColor] else null
            values.forEachIndexed { c, value ->
                row.createCell(c).apply {
                    // Cut to 32,767 characters, the most a spreadsheet cell holds.
                    setCellValue(value.take(32_767))
                    if (style != null) cellStyle = style
                }
            }
        }
        File(file).outputStream().use(workbook::write)
    }

    fun writeXml(products: Collection<Product>, file: String) = writeXml(file, products)

    /** The offers feed: categories numbered from the products' paths, then one offer per product. */
    fun writeXml(name: String, products: Collection<Product>, elements: List<String> = emptyList()) {
        // The root carries the current time. The literal has no whitespace, so shop is the root's
        // first child.
        val doc = Util.parseXml("<yml_catalog date=\"${SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())}\"><shop/></yml_catalog>")
        val shop = doc.documentElement.firstChild
        // Appends a new child element, with text only when text is given.
        fun element(parent: org.w3c.dom.Node, tag: String, text: String? = null) =
            parent.appendChild(doc.createElement(tag).apply { if (text != null) textContent = text }) as org.w3c.dom.Element

        // Maps each path (part names joined by '/') to its category. Insertion order is numbering
        // order.
        val categories = linkedMapOf<String, WriteXmlSpecialCategory>()
        val lastId = Ref.LongRef()
        // Example: "A/B" then "A/C" give A id 1 with no parent, then A/B id 2 and A/C id 3, both
        // with parentId 1. Parts are trimmed and empty ones dropped, so " A//B " reads as A/B.
        val categoryIds = products.associate { p ->
            val path = mutableListOf<WriteXmlSpecialCategory>()
            p.category.split('/').map { it.trim() }.filter { it.isNotEmpty() }.forEach { part ->
                val key = (path.map { it.name } + part).joinToString("/")
                // A root part is created here. Deeper parts go through WriteXmlSpecialGetCategory,
                // which files them under the same path key. The path is copied so that later
                // additions do not change its argument.
                path += categories[key] ?: if (path.isEmpty())
                    writeXmlSpecialCreateCategory(lastId, part, null).also { categories[key] = it }
                else WriteXmlSpecialGetCategory(part, path.toList(), lastId, categories)(part)
            }
            // A product whose category has no parts gets null and so no categoryId.
            p to path.lastOrNull()?.id
        }
        val categoriesNode = element(shop, "categories")
        // Written in numbering order, so a parent always comes before its children.
        categories.values.forEach {
            element(categoriesNode, "category", it.name).apply {
                setAttribute("id", it.id)
                if (it.parent != null) setAttribute("parentId", it.parent)
            }
        }
        val offers = element(shop, "offers")
        products.forEach { p ->
            val offer = element(offers, "offer")
            offer.setAttribute("id", offerID(p))
            offer.setAttribute("available", p.available.toString())
            element(offer, "url", p.link)
            element(offer, "price", p.price)
            // oldprice appears only when it is non-blank.
            if (p.oldPrice.isNotBlank()) element(offer, "oldprice", p.oldPrice)
            categoryIds[p]?.let { element(offer, "categoryId", it) }
            // Images are separated by ';', as CarUtil writes them.
            p.images.split(';').filter { it.isNotBlank() }.forEach { element(offer, "picture", it) }
            element(offer, "name", p.title)
            element(offer, "vendorCode", p.sku)
            // CDATA keeps HTML in the description as it is.
            element(offer, "description").appendChild(doc.createCDATASection(p.description))
            // Spec keys listed in elements become tags of their own, so they must be valid XML
            // names. All other specs become param elements.
            p.specs.forEach { (key, value) ->
                if (key in elements) element(offer, key, value)
                else element(offer, "param", value).setAttribute("name", key)
            }
        }
        Util.write(doc, name)
    }

    companion object {
        /**
         * The header of the ten fixed columns. Its order matches the values written in rows().
         */
        private val FIELDS = listOf("title", "category", "images", "description", "price", "oldPrice", "sku", "barcode", "available", "link")

        /** For car parts: each row's type and vehicles come first among the spec columns. */
        fun forCars() = Writer(listOf("Тип строки", "auto"))
    }
}
