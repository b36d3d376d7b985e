/*
 * Wraps the remote API over HttpURLConnection. enter posts the reseller code and gets back a
 * Session carrying a token. info and sign send that token as a bearer header to refresh the app
 * list or fetch signed package bytes for one app and TV. Each call opens a fresh connection
 * through open, and readBody turns any non-2xx reply into an exception, with 401 as Unauthorized.
 * session builds the Session from the JSON reply.
 */
package net.galvirio.instalador

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import net.galvirio.instalador.core.SignedWgt
import org.json.JSONObject

/**
 * Cliente HTTP da API: com o código do revendedor o app recebe a lista de
 * apps e, por app, o .wgt assinado para a TV.
 */
class Api(private val base: String) {

    class Unauthorized(msg: String) : IOException(msg)

    data class AppInfo(val id: String, val title: String)

    class Session(
        val token: String,
        val revendedor: String,
        val apps: List<AppInfo>,
        val contaOk: Boolean,
    )

    /** Código do revendedor → sessão + lista de apps. */
    fun enter(code: String): Session {
        val c = open("POST", "/tv/samsung/cliente/entrar")
        c.setRequestProperty("content-type", "application/json")
        c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("code", code).toString().toByteArray()) }
        /**
         * Passing a null token makes session take the token from the reply body.
         */
        return session(JSONObject(String(readBody(c))), null)
    }

    /** Atualiza a lista de apps de uma sessão. 401 → [Unauthorized]. */
    fun info(token: String): Session {
        val c = open("GET", "/tv/samsung/cliente")
        c.setRequestProperty("authorization", "Bearer $token")
        // The known token is passed in, so this reply does not need to carry one.
        return session(JSONObject(String(readBody(c))), token)
    }

    /**
     * App + TV → .wgt assinado. O servidor manda o id do app no header
     * x-app-id.
     */
    fun sign(token: String, app: String, duid: String): SignedWgt {
        val c = open("POST", "/tv/samsung/cliente/assinar")
        c.setRequestProperty("content-type", "application/json")
        c.setRequestProperty("authorization", "Bearer $token")
        c.doOutput = true
        c.outputStream.use {
            it.write(JSONObject().put("app", app).put("duid", duid).toString().toByteArray())
        }
        val wgt = readBody(c)
        // The header is checked only after readBody, so a non-2xx status throws its own error
        // first.
        val id = c.getHeaderField("x-app-id") ?: throw IOException("resposta sem x-app-id")
        return SignedWgt(id, wgt)
    }

    private fun session(j: JSONObject, token: String?): Session {
        val arr = j.optJSONArray("apps")
        // A missing "apps" array gives length 0 and an empty list, so arr!! is reached only when
        // the array exists.
        val apps = (0 until (arr?.length() ?: 0)).map {
            val o = arr!!.getJSONObject(it)
            AppInfo(o.getString("id"), o.getString("title"))
        }
        // A missing "revendedor" becomes an empty string, and a missing "conta_ok" counts as true.
        return Session(
            token = token ?: j.getString("token"),
            revendedor = j.optString("revendedor"),
            apps = apps,
            contaOk = j.optBoolean("conta_ok", true),
        )
    }

    private fun open(method: String, path: String): HttpURLConnection =
        (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 120_000
        }

    private fun readBody(c: HttpURLConnection): ByteArray {
        val code = c.responseCode
        // Error replies are read from errorStream, which can be null, and then the body is empty.
        val body = (if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes() }
            ?: ByteArray(0)
        if (code in 200..299) return body
        // A non-JSON body or a blank "error" leaves msg null, so a 500 with an HTML body becomes
        // "servidor respondeu 500".
        val msg = runCatching { JSONObject(String(body)).optString("error") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
        if (code == 401) throw Unauthorized(msg ?: "Digite de novo o código do seu revendedor.")
        throw IOException(msg ?: "servidor respondeu $code")
    }
}
