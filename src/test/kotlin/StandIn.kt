/*
 * Starts one local Python server for the whole test run and launches each program in a new JVM.
 * That JVM's HTTP and HTTPS proxy settings and its trust store all point at the server, so the
 * program's network calls are answered locally. A test builds a temporary folder with folder, then
 * calls run, which types the input, waits for the program to end and captures its output.
 * Spreadsheets written by the program are read back as header-keyed rows with sheet.
 */
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.junit.jupiter.api.Assertions.fail

/** Starts stubs/shops.py once and runs programs through it, the way their users run them. */
object StandIn {
    /**
     * Folder passed to the server on its command line. run points the trust store and
     * SSL_CERT_FILE at trust.p12 and cert.pem inside it.
     */
    private val state: File = Files.createTempDirectory("stand-in").toFile()
    /**
     * A free port is found by binding port 0 and closing the socket at once, so the server can
     * bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }

    init {
        val server = ProcessBuilder("python3", "stubs/shops.py", "$port", "$state").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        // Blocks until the server prints its first line. Anything but ready, including end of
        // stream, fails the object's initialisation and every test that uses it.
        check(server.inputStream.bufferedReader().readLine() == "ready") { "the stand-in did not start" }
    }

    class Run(val exit: Int, val output: String)

    fun folder(vararg files: Pair<String, String>): File = Files.createTempDirectory("run").toFile().apply {
        files.forEach { (name, text) -> resolve(name).writeText(text) }
    }

    /** Runs [program] in [dir] with [input] typed; [answering] false points it at a port where nothing listens. */
    fun run(program: String, dir: File, input: String = "", args: List<String> = emptyList(), answering: Boolean = true): Run {
        val proxyPort = if (answering) port else ServerSocket(0).use { it.localPort }
        val command = listOf(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=$proxyPort", "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=$proxyPort",
            "-Djavax.net.ssl.trustStore=$state/trust.p12", "-Djavax.net.ssl.trustStorePassword=changeit", program
        ) + args
        val builder = ProcessBuilder(command).directory(dir).redirectErrorStream(true)
        // Proxy and certificate variables are also set for processes that read these conventional
        // environment variables rather than JVM properties. Putting dir first on PATH lets files
        // in the run folder be found as commands.
        builder.environment() += mapOf("http_proxy" to "http://127.0.0.1:$proxyPort", "https_proxy" to "http://127.0.0.1:$proxyPort",
            "SSL_CERT_FILE" to "$state/cert.pem", "PATH" to "$dir:${System.getenv("PATH")}")
        val process = builder.start()
        // Closing the writer closes standard input, so a program that reads past the typed lines
        // gets end of input instead of waiting.
        process.outputStream.bufferedWriter().use { it.write(input) }
        val output = StringBuilder()
        // Output is drained on its own thread, so a full pipe cannot stall the program while
        // waitFor is waiting.
        val reader = Thread { output.append(process.inputStream.bufferedReader().readText()) }.apply { start() }
        if (!process.waitFor(150, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            fail<Unit>("$program did not end:\n$output")
        }
        // Joining after exit ensures all output has been appended before it is returned.
        reader.join()
        return Run(process.exitValue(), output.toString())
    }

    /** The first sheet's rows as maps of header to value. */
    fun sheet(file: File): List<Map<String, String>> = WorkbookFactory.create(file).use { book ->
        val rows = book.getSheetAt(0).map { row -> row.map { DataFormatter().formatCellValue(it) } }
        // Row 0 supplies the keys. zip stops at the shorter list, so a row with fewer cells than
        // the header gives a smaller map.
        rows.drop(1).map { rows[0].zip(it).toMap() }
    }
}
