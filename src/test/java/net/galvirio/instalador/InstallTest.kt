package net.galvirio.instalador

import android.graphics.Color
import android.widget.TextView
import java.io.File
import java.io.IOException
import net.galvirio.instalador.core.installOnTv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: installing on a ready TV through SDB, with the API and TV stand-ins. */
@RunWith(RobolectricTestRunner::class)
class InstallTest : ScreenTest() {
    private val base = "http://127.0.0.1:18080"
    private lateinit var theTv: Stub

    private fun readyScreen(): Screen {
        // theTv is lateinit and set only here, so any test that reads its lines must call
        // readyScreen first.
        theTv = tv("192.168.77.42", "--name", "TV Sala", "--dev", "1", "--host", "192.168.77.2")
        store.apiBase = base; store.code = "123456"
        return open().apply { waitFor("TV pronta. Escolha o app abaixo.") }
    }

    @Test fun installsAndOpensTwoApps() {
        api(18080)
        val s = readyScreen()
        s.tap("Instalar HubCine Player")
        s.waitFor("Pronto! HubCine Player instalado e aberto na TV.")
        s.tap("Instalar Rádio Play")
        s.waitFor("Pronto! Rádio Play instalado e aberto na TV.")
        s.until("both apps opened on the TV") {
            theTv.lines.containsAll(listOf("opened HcPlayer01.HubCine", "opened RdPlay0001.RadioPlay"))
        }
    }

    @Test fun tokenLostMeanwhileLogsInAgain() {
        val service = api(18080)
        val s = readyScreen()
        // The install is expected to succeed after the API process is replaced by a new one,
        // through a fresh login.
        stop(service); api(18080)
        s.tap("Instalar HubCine Player")
        s.waitFor("Pronto! HubCine Player instalado e aberto na TV.")
    }

    @Test fun expiredAccountShowsTheRefusalInRed() {
        val service = api(18080)
        val s = readyScreen()
        stop(service)
        val expired = File.createTempFile("api", ".json").apply { deleteOnExit() }
        // The expired account comes from rewriting the API data file. No line may start with
        // "pushed", so the refusal must come before any upload.
        expired.writeText(File("stubs/api-data.json").readText().replace("\"conta_ok\": true", "\"conta_ok\": false"))
        api(18080, expired.path)
        s.tap("Instalar HubCine Player")
        s.waitFor("Não deu certo: A conta Samsung do seu revendedor expirou")
        val hint = s.views().filterIsInstance<TextView>().first { it.text.startsWith("A conta Samsung") }
        assertEquals(Color.parseColor("#FF6B6B"), hint.currentTextColor)
        assertTrue(theTv.lines.none { it.startsWith("pushed") })
    }

    @Test fun tvRefusesAPackageSignedForAnotherTv() {
        api(18080); tv("192.168.77.42", "--dev", "1", "--host", "192.168.77.2", "--duid", "DUID-SALA")
        val api = Api(base)
        val token = api.enter("123456").token
        val e = assertThrows(IOException::class.java) {
            // Calls installOnTv directly with a package signed for another DUID, and expects the
            // TV's refusal text to end up in the IOException message.
            installOnTv("192.168.77.42", {}) { api.sign(token, "player", "DUID-OUTRA") }
        }
        assertTrue(e.message, e.message!!.contains("signed for another device (DUID-OUTRA), this TV is DUID-SALA"))
    }
}
