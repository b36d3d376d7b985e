package net.galvirio.instalador

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: starts the app with Robolectric as its host (the README's start command), the API
 * address taken from -Dapi into the app's Store, and prints what the screen shows once the scan
 * has ended and the TV was probed.
 */
@RunWith(RobolectricTestRunner::class)
class Start : ScreenTest() {
    @Test fun run() {
        System.getProperty("api")?.let { store.apiBase = it }
        val screen = open()
        screen.until("an end to the search") {
            screen.texts().none { it.startsWith("Procurando") || it.startsWith("Conferindo") }
        }
        println(screen.texts().joinToString("\n"))
    }
}
