/*
 * Drives the reseller-code part of the main screen against an API process on a local port, with
 * the app's Store pointed at it before the screen opens. Each test types into the six-digit field
 * and taps Continuar, then waits for the texts the screen shows. It then reads what the Store
 * kept: the code, the session token and the API base. Direct Api calls check the saved session
 * from outside the screen.
 */
package net.galvirio.instalador

import android.app.AlertDialog
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 1 to 4: the reseller code, reconnecting, another code, the API address. */
@RunWith(RobolectricTestRunner::class)
class CodeTest : ScreenTest() {
    private val base = "http://127.0.0.1:18080"

    /**
     * Finds the code field by its hint. The first test expects spaces and dashes to be dropped,
     * since "12 34-56" is saved as "123456".
     */
    private fun Screen.enter(code: String) {
        views().filterIsInstance<EditText>().first { it.hint == "000000" }.setText(code)
        tap("Continuar")
    }

    private fun Screen.installButtons() = texts().filter { it.startsWith("Instalar ") }

    @Test fun codeUnlocksTheResellersApps() {
        api(18080); store.apiBase = base
        val s = open()
        s.enter("12 34-56")
        s.waitFor("Revendedor: Loja Centro")
        assertEquals(listOf("Instalar HubCine Player", "Instalar Rádio Play"), s.installButtons())
        assertEquals("123456", store.code)
    }

    @Test fun shortUnknownAndExpiredCodes() {
        api(18080); store.apiBase = base
        val s = open()
        // Five digits are refused on the screen at once, so no wait is needed. Unknown and expired
        // codes use waitFor because their answer comes back from the API.
        s.enter("12345")
        assertTrue(s.has("O código tem 6 números."))
        s.enter("999999")
        s.waitFor("Código não encontrado")
        assertNull(store.code)
        s.enter("654321")
        s.waitFor("Revendedor: Revenda Norte")
        assertTrue(s.has("A conta Samsung do seu revendedor expirou"))
        assertEquals(emptyList<String>(), s.installButtons())
    }

    @Test fun savedCodeReconnectsOnOpen() {
        api(18080); store.apiBase = base
        val token = Api(base).enter("123456").token
        store.code = "123456"; store.session = token
        open().waitFor("Revendedor: Loja Centro")
        assertEquals(token, store.session)
        // Even with a session the API does not know, reopening must end on the reseller line and
        // leave the Store holding a token that works.
        store.session = "esquecido"
        open().waitFor("Revendedor: Loja Centro")
        assertEquals("Loja Centro", Api(base).info(store.session!!).revendedor)
    }

    @Test fun anotherCodeForgetsCodeAndSession() {
        api(18080); store.apiBase = base
        val s = open()
        s.enter("123456")
        s.waitFor("Revendedor: Loja Centro")
        s.tap("Usar outro código")
        assertTrue(s.has("Peça o código de 6 números"))
        assertEquals(emptyList<String>(), s.installButtons())
        assertNull(store.code); assertNull(store.session)
    }

    private fun Screen.setApi(address: String) {
        // Long-pressing the visible title opens the dialog for the API address.
        views().first { it is android.widget.TextView && it.text == "HubCine" }.performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(address)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test fun newApiAddressIsSavedAndLoggedInto() {
        api(18080); api(18081); store.apiBase = base
        val s = open()
        s.enter("123456")
        s.waitFor("Revendedor: Loja Centro")
        val old = store.session
        s.setApi("http://127.0.0.1:18081/")
        assertEquals("http://127.0.0.1:18081", store.apiBase)
        s.until("a login at the new address") { store.session.let { it != null && it != old } }
        assertEquals("Loja Centro", Api("http://127.0.0.1:18081").info(store.session!!).revendedor)
        // A blank address falls back to Store.DEFAULT_API. Like the first change, which dropped
        // the trailing slash, it is kept without one.
        s.setApi(" ")
        assertEquals(Store.DEFAULT_API, store.apiBase)
        assertFalse(store.apiBase.endsWith("/"))
    }
}
