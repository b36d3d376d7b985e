package net.galvirio.instalador

import android.content.Context

/** Estado guardado no aparelho: último IP da TV, URL da API, código do
 *  revendedor e sessão. */
class Store(ctx: Context) {
    private val p = ctx.getSharedPreferences("instalador", Context.MODE_PRIVATE)

    var lastTvIp: String?
        get() = p.getString("tvIp", null)
        set(v) = p.edit().putString("tvIp", v).apply()

    /** URL base da API, guardada sem a barra final. */
    var apiBase: String
        get() = p.getString("apiBase", null) ?: DEFAULT_API
        set(v) = p.edit().putString("apiBase", v.trimEnd('/')).apply()

    /**
     * Setting null removes the key, here and in session, so the getter returns null again.
     */
    var code: String?
        get() = p.getString("code", null)
        set(v) = p.edit().apply { if (v == null) remove("code") else putString("code", v) }.apply()

    var session: String?
        get() = p.getString("session", null)
        set(v) = p.edit().apply { if (v == null) remove("session") else putString("session", v) }.apply()

    companion object {
        // Used until apiBase is set; stored values lose their trailing slash, so base + path gets
        // one slash.
        const val DEFAULT_API = "https://api.remessa.example"
    }
}
