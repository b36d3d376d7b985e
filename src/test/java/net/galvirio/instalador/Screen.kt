/*
 * Stub runs a python3 script as a child process, waits for its first line to be "ready" and
 * collects the lines that follow. Screen walks the shown views of a MainActivity built by
 * Robolectric, taps buttons by their label and polls until a condition holds. ScreenTest keeps
 * every stub and screen it opens and closes them all after each test.
 */
package net.galvirio.instalador

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A stand-in of stubs/ as a process; lines holds what it printed after "ready". */
class Stub(vararg args: String) : Closeable {
    val lines = CopyOnWriteArrayList<String>()
    /**
     * Standard error is merged into the output, so a failing script's first line is what check
     * reports in place of "ready".
     */
    private val process = ProcessBuilder(listOf("python3") + args).redirectErrorStream(true).start()

    init {
        val out = process.inputStream.bufferedReader()
        val first = out.readLine()
        check(first == "ready") { "${args.joinToString(" ")} did not start: $first" }
        // A daemon thread adds the lines to a copy-on-write list, so tests can read lines from
        // their own thread while it grows.
        thread(isDaemon = true) { out.forEachLine { lines += it } }
    }

    override fun close() { process.destroy(); process.waitFor() }
}

/** MainActivity as the user sees it: the texts of its shown views, its buttons, and waiting. */
class Screen(private val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    fun views(): List<View> {
        val all = mutableListOf<View>()
        fun walk(v: View) {
            // Hidden views and their children are skipped, so texts and buttons match only what
            // the user could see.
            if (!v.isShown) return
            all += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.findViewById<View>(android.R.id.content)!!)
        return all
    }

    fun texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    fun has(text: String) = texts().any { text in it }

    fun button(label: String): Button = views().filterIsInstance<Button>().first { it.text.toString() == label }

    fun tap(label: String) { button(label).performClick() }

    /**
     * Runs the work queued on the main looper, so posts from background threads reach the views.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the UI thread's work until cond holds; fails after 20 s with what the screen shows. */
    fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Idling before each check lets posted results reach the views, and the 50 ms sleep
            // gives the background threads time to run.
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "no $what; the screen shows: ${texts()}" }
            Thread.sleep(50)
        }
    }

    fun waitFor(text: String) = until("\"$text\"") { has(text) }

    fun close() { controller.pause().stop().destroy() }
}

/** Base of the screen tests: stand-ins and screens opened here are closed after each test. */
abstract class ScreenTest {
    private val opened = mutableListOf<Closeable>()
    private val screens = mutableListOf<Screen>()
    val store get() = Store(RuntimeEnvironment.getApplication())

    fun api(port: Int, data: String? = null) =
        Stub("stubs/api.py", "127.0.0.1", "$port", *listOfNotNull(data).toTypedArray()).also { opened += it }

    fun tv(ip: String, vararg options: String) = Stub("stubs/tv.py", ip, *options).also { opened += it }

    fun stop(stub: Stub) { stub.close(); opened -= stub }

    fun open(): Screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup()).also { screens += it }

    @After fun closeAll() {
        // Screens close before stubs, so each activity stops before the processes it talks to go
        // away.
        screens.forEach { it.close() }
        opened.forEach { it.close() }
    }
}
