package net.welvilin.dns

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here, with Robolectric as the device: starts the stand-in servers, installs the
 * launcher apps named in -Dapps, launches MainActivity, then hands each line of standard input to
 * the page bridge as a request and prints each reply that the page gets, one a line. Ends at the
 * end of its input or on "quit".
 */
@RunWith(RobolectricTestRunner::class)
class Console {
    @Test
    fun run() {
        StandInServer.start()
        val host = Host()
        System.getProperty("apps").orEmpty().split(',').filter { it.isNotBlank() }.forEach(host::install)
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line == "quit") break
            if (line.isNotEmpty()) host.request(line, if (line.startsWith("{")) 30_000 else 500)?.let(::println)
        }
        host.screen.destroy()
    }
}

fun main() {
    val result = JUnitCore().run(Console::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
