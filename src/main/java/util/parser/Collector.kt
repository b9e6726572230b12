package util.parser

import java.util.concurrent.CopyOnWriteArrayList
import util.Util.mapAsync

/**
 * Runs [collect] on every link; a link that still fails after its retries is listed in
 * [notCollected] and the run goes on.
 */
class Collector<T, R>(private val collect: (T) -> Collection<R>) {
    var threads = 4
    private var retries = 0
    val notCollected: MutableList<T> = CopyOnWriteArrayList()

    fun retryAmount(amount: Int) = apply { retries = amount }

    fun collectProducts(links: Collection<T>): List<R> = links.flatMap(::collectOne)

    fun collectProductsAsync(links: Collection<T>): List<R> = links.mapAsync(threads, ::collectOne).flatten()

    private fun collectOne(link: T): Collection<R> {
        repeat(retries + 1) {
            try {
                return collect(link)
            } catch (e: Exception) {
                System.err.println("$link: $e")
            }
        }
        notCollected += link
        return emptyList()
    }

    companion object {
        enum class Language { RU, UA }

        fun <T> new(collect: (T) -> Collection<Product>) = Collector(collect)

        /** Asks on standard input until one of [languages] is typed. */
        fun handleLanguage(vararg languages: String): Language {
            while (true) {
                println("Выберите язык: ${languages.joinToString(", ")}")
                val answer = readLine()?.trim()?.lowercase() ?: throw IllegalStateException("no language given")
                if (answer in languages) return Language.valueOf(answer.uppercase())
            }
        }

        @JvmName("handleLanguageArray")
        fun handleLanguage(languages: Array<String>) = handleLanguage(*languages)
    }
}

/** `Collector { link -> ... }` for the usual case of String links and [Product] results. */
fun Collector(collect: (String) -> Collection<Product>) = Collector<String, Product>(collect)
