package net.galvirio.instalador

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 5 to 7: finding, choosing and watching the TV, on the private LAN of stubs/lan. */
@RunWith(RobolectricTestRunner::class)
class TvTest : ScreenTest() {
    private val phone = "192.168.77.2"

    @Test fun findsListsAndChoosesTvs() {
        tv("192.168.77.42", "--name", "TV Sala"); tv("192.168.77.43", "--name", "TV Quarto")
        val s = open()
        s.waitFor("TV Sala · 192.168.77.42")
        assertTrue(s.has("TV Quarto · 192.168.77.43"))
        assertTrue(s.has("Escolha sua TV"))
        s.tap("Procurar de novo")
        // Three devices answered but only two are TVs, so the scan also counts a host that answers
        // and is not a TV.
        s.waitFor("Busca em 192.168.77.x: 3 aparelho(s) responderam, 2 TV(s) Samsung (")
        s.tap("TV Quarto · 192.168.77.43")
        s.waitFor("TV Quarto · UN50TU7000")
    }

    @Test fun typedIpIsChosenAndRemembered() {
        val s = open()
        s.waitFor("Nenhuma TV encontrada")
        s.tap("Digitar IP")
        // Tapping Usar este IP with the field empty must change nothing and save no IP.
        s.tap("Usar este IP")
        assertNull(store.lastTvIp)
        assertTrue(s.has("Nenhuma TV encontrada"))
        s.views().filterIsInstance<EditText>().first { it.hint.startsWith("IP da TV") }.setText("192.168.77.43")
        s.tap("Usar este IP")
        s.waitFor("A TV 192.168.77.43 não responde")
        assertEquals("192.168.77.43", store.lastTvIp)
        // A newly opened screen shows the same TV, so the typed IP is read back from the Store.
        open().waitFor("A TV 192.168.77.43 não responde")
    }

    @Test fun watchesTheTvUntilItIsReady() {
        val tv = tv("192.168.77.42", "--dev", "1", "--host", "192.168.77.9")
        val s = open()
        s.waitFor("Troque o IP do host na TV")
        // The phone's IP is shown only while the TV needs a new host IP, and it is gone once the
        // TV is ready.
        assertTrue(phone in s.texts())
        stop(tv)
        tv("192.168.77.42", "--dev", "1", "--host", phone)
        s.waitFor("TV pronta")
        assertFalse(phone in s.texts())
    }

    @Test fun tellsWhatEachTvStateNeeds() {
        var tv = tv("192.168.77.42", "--os", "Orsay")
        val s = open()
        s.waitFor("Esta TV não é compatível")
        stop(tv); tv = tv("192.168.77.42", "--dev", "0")
        s.waitFor("Ligue o modo desenvolvedor")
        assertTrue(phone in s.texts())
        stop(tv); tv = tv("192.168.77.42", "--dev", "1", "--host", phone, "--pending")
        s.waitFor("Reinicie a TV")
        assertFalse(phone in s.texts())
        stop(tv)
        s.waitFor("A TV 192.168.77.42 não responde")
    }
}
