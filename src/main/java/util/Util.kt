/*
 * Shared helpers for fetching, reading and writing. Connections start from connect with a fixed
 * browser user agent and a 60-second timeout, then optional header helpers. They end in gget,
 * which can retry, or in getCached/executeCached, which store bodies in SQLiteCacheManager. The
 * cacheNames map is the one piece of shared mutable state, and every access locks on it. The
 * remaining groups (element readers, DOM XML, files and spreadsheets, JSON, parallel mapping) keep
 * no state between calls.
 */
package util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.StringReader
import java.util.WeakHashMap
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import org.openqa.selenium.By
import org.openqa.selenium.chrome.ChromeDriver
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource
import util.parser.Product

/** The shared helpers of every program: HTTP through jsoup, element and XML reading, files. */
object Util {
    /**
     * Sent by every connection made through connect, and again by defaultUserAgent.
     */
    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Safari/537.36"

    // ---- HTTP ----

    fun connect(url: String): Connection = Jsoup.connect(url).userAgent(USER_AGENT).timeout(60_000)

    /**
     * The JVM name is needed because this extension and connect(url: String) would both compile to
     * connect(String).
     */
    @JvmName("connectExt")
    fun String.connect(): Connection = connect(this)

    /** Fetches and parses the page; with [retry], a failed request is tried twice more. */
    fun Connection.gget(retry: Boolean = false): Document {
        // Counts failed attempts. With retry, the first failure waits 1 s and the second waits 2
        // s. The third raises attempt to 3, which is greater than 2, so it rethrows: three tries
        // in all.
        var attempt = 0
        while (true) {
            try {
                return get()
            } catch (e: java.io.IOException) {
                // Only IOException is retried. Without retry the first failure is rethrown at
                // once, and any other exception passes straight through.
                if (!retry || ++attempt > 2) throw e
                Thread.sleep(1000L * attempt)
            }
        }
    }

    /**
     * Renamed because it would otherwise share the JVM signature gget(String, boolean) with the
     * plain gget below.
     */
    @JvmName("ggetString")
    fun String.gget(retry: Boolean = false): Document = connect().gget(retry)

    fun gget(url: String, retry: Boolean): Document = url.gget(retry)

    /** The page from the cache when this request was made before, else fetched and cached. */
    fun Connection.getCached(): Document {
        // executeCached gives raw text, not a Document. The request URL is passed as the base URI
        // so that absUrl and href() can resolve relative links on cached pages.
        val body = executeCached().second
        return Jsoup.parse(body, request().url().toString())
    }

    /**
     * Builds a fresh connection, so a name set earlier with setCacheFilename on another connection
     * does not apply here.
     */
    fun String.getCached(): Document = connect().getCached()

    /**
     * A maxBodySize of 0 lifts jsoup's body size limit, so large pages are not cut short.
     */
    fun largeBody(connection: Connection): Connection = connection.maxBodySize(0)

    @JvmName("largeBodyExt")
    fun Connection.largeBody(): Connection = largeBody(this)

    /**
     * Lets jsoup return non-HTML answers such as JSON instead of throwing on their content type.
     */
    fun Connection.ignoreContentType(): Connection = ignoreContentType(true)

    /**
     * Also asks the server for any type through the Accept header.
     */
    fun Connection.anyContentType(): Connection = ignoreContentType(true).header("Accept", "*/*")

    fun Connection.accept(type: String): Connection = header("Accept", type)

    fun Connection.contentType(type: String): Connection = header("Content-Type", type)

    fun Connection.xhr(): Connection = header("X-Requested-With", "XMLHttpRequest")

    fun Connection.defaultUserAgent(): Connection = userAgent(USER_AGENT)

    /**
     * Adds the cookies of a browser export (a JSON array of objects with name and value); with
     * [optional], a missing file adds none.
     */
    fun Connection.addCookies(file: String, optional: Boolean): Connection {
        // Only an optional file may be missing. Otherwise readText throws when the file is absent.
        if (optional && !File(file).exists()) return this
        // Gson reads each entry as a map, and keys other than name and value are ignored. A
        // missing name or value becomes the text "null" through toString.
        File(file).readText().fromJson<List<Map<String, Any?>>>().forEach {
            cookie(it["name"].toString(), it["value"].toString())
        }
        return this
    }

    /**
     * Weak keys let entries go away once a connection is no longer referenced. WeakHashMap is not
     * synchronized itself, so every use locks on it.
     */
    private val cacheNames = WeakHashMap<Connection, String>()

    /**
     * The given name replaces the digest-based key that executeCached would otherwise build.
     */
    fun Connection.setCacheFilename(name: String): Connection = apply { synchronized(cacheNames) { cacheNames[this] = name } }

    /** Whether the answer came from the cache, and its body. */
    fun Connection.executeCached(): Pair<Boolean, String> {
        val request = request()
        val key = synchronized(cacheNames) { cacheNames[this] } ?: SQLiteCacheManager.generateUniqueFilename(
            "${request.method()} ${request.url()} ${request.requestBody() ?: ""} " +
                    request.data().joinToString("&") { "${it.key()}=${it.value()}" } +
                    request.cookies().entries.sortedBy { it.key }.joinToString(";")
        )
        // A hit returns true and makes no network request.
        SQLiteCacheManager.get(key)?.let { return true to it }
        // On a miss the answer is fetched and stored before returning, so the next identical
        // request is a hit. A failing execute throws and stores nothing.
        val body = execute().body()
        SQLiteCacheManager.put(key, body)
        return false to body
    }

    /**
     * No base URI is given, so absUrl on this document yields "", and href()/src() fall back to
     * the raw attribute.
     */
    fun parseHtml(html: String): Document = Jsoup.parse(html)

    /**
     * Takes the whole body in any content type, without a size limit, and overwrites the file.
     */
    fun downloadFile(url: String, file: String) {
        File(file).writeBytes(connect(url).ignoreContentType(true).maxBodySize(0).execute().bodyAsBytes())
    }

    // ---- jsoup elements ----

    private fun Element.first(cssQuery: String, read: (Element) -> String, replaceNull: (() -> String)?): String {
        // Shared by all the *First readers. replaceNull runs only when nothing matches.
        val element = selectFirst(cssQuery)
        return when {
            element != null -> read(element)
            // With neither a match nor a fallback, the call throws NoSuchElementException naming
            // the query.
            replaceNull != null -> replaceNull()
            else -> throw NoSuchElementException("No element matches '$cssQuery'")
        }
    }

    /**
     * Each reader comes in two forms: one takes a lazy fallback, and one takes a fixed fallback
     * string wrapped into a lambda.
     */
    fun Element.textFirst(cssQuery: String, replaceNull: (() -> String)? = null) = first(cssQuery, Element::text, replaceNull)
    fun Element.textFirst(cssQuery: String, replaceNull: String) = textFirst(cssQuery) { replaceNull }
    fun Element.htmlFirst(cssQuery: String, replaceNull: (() -> String)? = null) = first(cssQuery, Element::html, replaceNull)
    fun Element.htmlFirst(cssQuery: String, replaceNull: String) = htmlFirst(cssQuery) { replaceNull }
    /**
     * Reads the attribute named content of the first match.
     */
    fun Element.contentFirst(cssQuery: String, replaceNull: (() -> String)? = null) = first(cssQuery, { it.attr("content") }, replaceNull)
    fun Element.contentFirst(cssQuery: String, replaceNull: String) = contentFirst(cssQuery) { replaceNull }
    /**
     * ownText leaves out text inside child elements.
     */
    fun Element.ownTextFirst(cssQuery: String, replaceNull: (() -> String)? = null) = first(cssQuery, Element::ownText, replaceNull)
    fun Element.ownTextFirst(cssQuery: String, replaceNull: String) = ownTextFirst(cssQuery) { replaceNull }

    fun Element.exists(cssQuery: String) = selectFirst(cssQuery) != null

    /**
     * findElements returns an empty list when nothing matches, so this never throws for a missing
     * element.
     */
    fun ChromeDriver.existsCss(cssQuery: String) = findElements(By.cssSelector(cssQuery)).isNotEmpty()

    /** The attribute's value; a value that is not an absolute address is joined to [prefix]. */
    fun Element.attrWithPrefix(attribute: String, prefix: String = ""): String {
        val value = attr(attribute)
        return when {
            prefix.isEmpty() || value.startsWith("http://") || value.startsWith("https://") -> value
            else -> prefix.trimEnd('/') + "/" + value.trimStart('/')
        }
    }

    fun Elements.attrWithPrefix(attribute: String, prefix: String = "") = map { it.attrWithPrefix(attribute, prefix) }

    /** An address attribute, joined to [prefix], or without one to the page's address. */
    private fun Element.link(attribute: String, prefix: String) =
        if (prefix.isEmpty()) absUrl(attribute).ifEmpty { attr(attribute) } else attrWithPrefix(attribute, prefix)

    /**
     * With the default empty prefix, absUrl depends on the document's base URI; getCached sets
     * one, parseHtml does not.
     */
    fun Element.href(prefix: String = "") = link("href", prefix)
    fun Elements.href(prefix: String = "") = map { it.href(prefix) }
    fun Element.src(prefix: String = "") = link("src", prefix)
    fun Elements.src(prefix: String = "") = map { it.src(prefix) }
    fun Elements.eachHtml(): List<String> = map { it.html() }

    /** Table rows as a map of their first cell's text to the second's; rows with fewer cells are skipped. */
    fun Elements.specs(columns: Int = 2): MutableMap<String, String> =
        filter { it.childrenSize() >= columns }.associateTo(LinkedHashMap()) { it.child(0).text().trim() to it.child(1).text().trim() }

    // ---- XML ----

    /** A copy of the list, so that nodes can be removed while it is walked. */
    fun toList(nodes: NodeList): List<Node> = (0 until nodes.length).map(nodes::item)

    /**
     * Renamed because it would otherwise clash with toList(NodeList) on the JVM.
     */
    @JvmName("toListExt")
    fun NodeList.toList(): List<Node> = toList(this)

    /**
     * Looks only at the given nodes, not their descendants, and matches nodeName exactly. Returns
     * null when no node matches.
     */
    fun textFirst(nodes: NodeList, tag: String): String? = toList(nodes).firstOrNull { it.nodeName == tag }?.textContent

    private fun documentBuilder() = DocumentBuilderFactory.newInstance().newDocumentBuilder()

    fun parseXml(xml: String): org.w3c.dom.Document = documentBuilder().parse(InputSource(StringReader(xml)))

    fun readXml(file: String): org.w3c.dom.Document = documentBuilder().parse(File(file))

    /**
     * Overwrites the file, writing UTF-8 with indentation.
     */
    fun write(document: org.w3c.dom.Document, file: String) {
        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        transformer.transform(DOMSource(document), StreamResult(File(file)))
    }

    /**
     * Writes the kept lines joined by "\n", so the file ends without a final newline.
     */
    fun removeEmptyLines(file: String) = writeFile(File(file).readLines().filter { it.isNotBlank() }, file)

    // ---- files ----

    /** The file's lines, trimmed, without blank ones. */
    fun readLines(file: String): List<String> = File(file).readLines().map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Each element is written through toString, with no trailing newline.
     */
    fun writeFile(lines: Collection<*>, file: String) = writeFile(lines.joinToString("\n"), file)

    fun writeFile(text: String, file: String) = File(file).writeText(text)

    /**
     * Returns default only when the file does not exist. A file that exists but fails to read
     * still throws.
     */
    fun readString(file: String, default: String): String = File(file).takeIf { it.exists() }?.readText() ?: default

    /**
     * Opens the workbook read-only with no password. The caller must close it.
     */
    fun readExcel(file: String): Workbook = WorkbookFactory.create(File(file), null, true)

    /** Rows of named values as a spreadsheet: a header of every name, then one row per map. */
    fun writeRowsXlsx(rows: List<Map<String, String>>, file: String) {
        // Keys from every row, in first-seen order. Example: rows [{a=1}, {b=2}] give the header
        // a, b and then the rows "1","" and "","2".
        val keys = rows.flatMap { it.keys }.distinct()
        XSSFWorkbook().use { workbook ->
            val sheet = workbook.createSheet()
            (listOf(keys.associateWith { it }) + rows).forEachIndexed { r, values ->
                val row = sheet.createRow(r)
                // The header entry maps each key to itself, so the same loop writes the header. A
                // row missing a key gets "".
                keys.forEachIndexed { c, key -> row.createCell(c).setCellValue(values[key] ?: "") }
            }
            // The workbook is written inside use, so it is closed after the write.
            File(file).outputStream().use(workbook::write)
        }
    }

    /**
     * Returns the cell's text as the formatter displays it, or "" for an absent cell.
     */
    fun Row.getString(index: Int): String = getCell(index)?.let { DataFormatter().formatCellValue(it) } ?: ""

    // ---- strings and collections ----

    @JvmName("printExt")
    fun <T> T.print(): T = also { println(it) }

    fun print(value: Any?) = println(value)

    /**
     * Parts are removed one after another, so an earlier removal can create a later part. Example:
     * "aXbc".remove("X", "ab") gives "c".
     */
    fun String.remove(vararg parts: String) = parts.fold(this) { text, part -> text.replace(part, "") }

    fun String.remove(char: Char) = replace(char.toString(), "")

    fun String.containsAny(parts: Array<String>) = parts.any { contains(it) }

    /**
     * Example: "a-b-c".replaceLast("-", "+") gives "a-b+c". With no match the string is returned
     * as is.
     */
    fun String.replaceLast(old: String, new: String): String {
        val at = lastIndexOf(old)
        return if (at < 0) this else replaceRange(at, at + old.length, new)
    }

    /** The text after the first [delimiter], or "" when there is none. */
    fun String.substringAfter(delimiter: String): String = substringAfter(delimiter, "")

    /**
     * Erasure makes this unchecked, so a wrong type fails only later, where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> Any?.castTo(): T = this as T

    /**
     * The reified TypeToken keeps the full generic type for Gson. Numbers read into Any come back
     * as Double.
     */
    inline fun <reified T> String.fromJson(): T = Gson().fromJson(this, object : TypeToken<T>() {}.type)

    fun Any?.toJson(): String = Gson().toJson(this)

    /**
     * Uses eight threads.
     */
    fun <T, R> Iterable<T>.mapAsync(transform: (T) -> R): List<R> = mapAsync(8, transform)

    /** Maps on [threads] threads, keeping the order of the input. */
    fun <T, R> Iterable<T>.mapAsync(threads: Int, transform: (T) -> R): List<R> {
        // A new pool is created for each call. Every task is submitted before any result is
        // awaited.
        val pool = Executors.newFixedThreadPool(threads)
        try {
            // Results are collected in input order. The first failing task, in that order, has its
            // cause rethrown.
            return map { pool.submit<R> { transform(it) } }.map {
                try {
                    it.get()
                } catch (e: java.util.concurrent.ExecutionException) {
                    throw e.cause ?: e
                }
            }
        } finally {
            // shutdown stops new work but does not wait. Tasks already submitted keep running even
            // after a throw.
            pool.shutdown()
        }
    }

    /**
     * Same error behaviour as mapAsync. The results are discarded.
     */
    fun <T> Iterable<T>.forEachAsync(threads: Int = 8, action: (T) -> Unit) {
        mapAsync(threads, action)
    }

    fun Iterable<String>.filterNotBlank() = filter { it.isNotBlank() }

    /**
     * LinkedHashMap keeps first-insertion order. A repeated key keeps its last value.
     */
    fun <K, V> Iterable<Pair<K, V>>.toMutableMap(): MutableMap<K, V> = toMap(LinkedHashMap())

    fun <T> Iterable<T>.joinToString(separator: Char, transform: ((T) -> CharSequence)? = null) =
        joinToString(separator.toString(), transform = transform)

    /** Marks every product of one page's variants with the sku of the first, its parent. */
    fun Collection<Product>.addParent(): List<Product> {
        // An empty collection gives an empty list. The first product is marked with its own sku
        // too.
        val parent = firstOrNull()?.sku ?: return emptyList()
        // Changes the products' specs in place and returns them as a list.
        return onEach { it.specs["PARENT SKU"] = parent }.toList()
    }
}
