package util

import com.google.gson.Gson
import java.io.File

/**
 * Fetches pages through a Python 3 helper (pipe.py, shipped in the jar), one URL a line in, one
 * JSON answer a line out.
 */
class PythonPipe {
    private val process: Process by lazy {
        val script = File.createTempFile("pipe", ".py").apply {
            deleteOnExit()
            writeBytes(PythonPipe::class.java.getResourceAsStream("/pipe.py")!!.readBytes())
        }
        ProcessBuilder("python3", script.path).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    }
    private val input by lazy { process.outputStream.bufferedWriter() }
    private val output by lazy { process.inputStream.bufferedReader() }

    /** The page's HTML; an answer other than 200 throws. */
    @Synchronized
    fun passURL(url: String): String {
        input.write(url.trim() + "\n")
        input.flush()
        val answer = Gson().fromJson(output.readLine() ?: error("pipe.py ended"), Map::class.java)
        return answer["body"] as String? ?: throw java.io.IOException("$url: ${answer["error"]}")
    }
}
