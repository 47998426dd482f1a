package app.magnetite

import java.io.Closeable
import java.io.File
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment

/**
 * The stub music server (stubs/server.py) on a free port of 127.0.0.1, over a fresh copy of the
 * sample library, so that each test class may change it freely. The covers it serves are loaded
 * through [Host.covers].
 */
class StubServer(vararg flags: String) : Closeable {
    val music: File = Files.createTempDirectory("music").toFile()
    private val process: Process

    init {
        // Points Coil at this app before any covers are requested.
        Host.covers(RuntimeEnvironment.getApplication() as MagnetiteApp)
        // Waits for the sample library to be written before the server starts over it.
        run("python3", "stubs/sample.py", music.path).waitFor()
        process = run("python3", "stubs/server.py", "--music", music.path,
            "--users", "alice:secret,bob:secret", *flags)
    }

    /** The server's address, as its first line prints it. */
    val url: String = process.inputStream.bufferedReader().readLine()

    override fun close() {
        process.destroy()
        music.deleteRecursively()
    }

    private fun run(vararg cmd: String): Process =
        ProcessBuilder(*cmd).redirectError(ProcessBuilder.Redirect.appendTo(File("target/stub-server.log"))).start()
}
