/*
 * Opens the main screen and checks that its four card headings show and that the one visible image
 * is the launcher icon, drawn from that resource with a positive width.
 */
package net.galvirio.instalador

import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest : ScreenTest() {
    @Test fun opensWithItsCardsAndTheLauncherIcon() {
        val s = open()
        assertTrue(s.texts().containsAll(listOf("HubCine", "CÓDIGO DO REVENDEDOR", "SUA TV", "INSTALAR NA TV")))
        // single() fails if the screen shows no image or more than one.
        val icon = s.views().filterIsInstance<ImageView>().single().drawable
        assertEquals(R.mipmap.ic_launcher, shadowOf(icon).createdFromResId)
        assertTrue(icon.intrinsicWidth > 0)
    }
}
