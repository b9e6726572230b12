package util

import java.security.MessageDigest
import java.sql.Connection
import java.sql.DriverManager

/** The cache of fetched answers, kept in cache.sqlite in the working folder. */
object SQLiteCacheManager {
    private val db: Connection by lazy {
        DriverManager.getConnection("jdbc:sqlite:cache.sqlite").apply {
            createStatement().use { it.execute("CREATE TABLE IF NOT EXISTS cache (name TEXT PRIMARY KEY, body TEXT NOT NULL)") }
        }
    }

    /** A name that stands for [key] alone: its readable start, then a digest of the whole. */
    fun generateUniqueFilename(key: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        return key.replace(Regex("[^\\p{L}\\p{N}._-]+"), "_").take(80) + "_" + digest
    }

    @Synchronized
    fun get(name: String): String? = db.prepareStatement("SELECT body FROM cache WHERE name = ?").use { statement ->
        statement.setString(1, name)
        statement.executeQuery().use { if (it.next()) it.getString(1) else null }
    }

    @Synchronized
    fun put(name: String, body: String) {
        db.prepareStatement("INSERT OR REPLACE INTO cache (name, body) VALUES (?, ?)").use {
            it.setString(1, name)
            it.setString(2, body)
            it.executeUpdate()
        }
    }
}
