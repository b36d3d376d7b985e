/*
 * Drives a subscriber through three stages: entering a six-digit reseller code, picking and
 * preparing a TV on the local network, and installing an app onto it. The whole screen is built in
 * code by buildContent, which must run before anything that touches the view fields. Network work
 * (code checks, sign requests, installs) runs on plain background threads and reports back through
 * runOnUiThread. Those threads share session, installing and done. The TvWatcher pushes TvView
 * snapshots into showTv, and refreshSteps derives the highlighted step from session, done and the
 * watcher's readiness.
 */
package net.galvirio.instalador

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import kotlin.concurrent.thread
import net.galvirio.instalador.core.SignedWgt
import net.galvirio.instalador.core.TvView
import net.galvirio.instalador.core.TvWatcher
import net.galvirio.instalador.core.installOnTv

/**
 * Fluxo do assinante:
 *   1. Digita o código do revendedor → libera os apps.
 *   2. Vê a TV encontrada na rede e o passo a fazer para prepará-la.
 *   3. Escolhe o app → instalado na TV.
 */
class MainActivity : Activity() {

    /**
     * Replaced by askApi whenever the API base address changes, so callers always read the current
     * field rather than keeping a copy.
     */
    private lateinit var api: Api
    private lateinit var store: Store
    private lateinit var watcher: TvWatcher

    // seções de conteúdo
    private lateinit var codeBox: LinearLayout      // pedir o código
    private lateinit var codeField: EditText
    private lateinit var codeError: TextView
    private lateinit var enterButton: Button
    private lateinit var enteredBox: LinearLayout   // código ok: mostra revendedor
    private lateinit var vendorText: TextView
    private lateinit var tvTitle: TextView
    private lateinit var tvGuide: TextView
    private lateinit var hostIpView: TextView
    private lateinit var tvList: LinearLayout
    private lateinit var manualBox: LinearLayout    // digitar o IP à mão
    private lateinit var ipField: EditText
    private lateinit var appsBox: LinearLayout
    private lateinit var appsHint: TextView
    private lateinit var statusText: TextView

    /**
     * Badge and label views of the three numbered steps, filled by buildContent; setStep indexes
     * this list, so it must not run before the screen is built.
     */
    private lateinit var steps: List<Pair<TextView, TextView>>  // badge, label

    /**
     * Volatile because background threads write these while the UI thread reads them in
     * refreshSteps and showTv.
     */
    @Volatile private var session: Api.Session? = null
    @Volatile private var installing = false
    @Volatile private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = bg
        window.navigationBarColor = bg

        store = Store(this)
        api = Api(store.apiBase)
        // The watcher's callback is wrapped in runOnUiThread so showTv always touches views on the
        // UI thread, whichever thread the watcher reports from.
        watcher = TvWatcher(::phoneIp, { v -> runOnUiThread { showTv(v) } })

        // Views are created before the watcher starts, because its callback and refreshSteps read
        // lateinit view fields.
        setContentView(buildContent())

        // A previously chosen TV is selected before the first scan, so the remembered IP is used
        // without the user picking it again.
        store.lastTvIp?.let { watcher.select(it) }
        watcher.scan()
        watcher.start()

        // reconecta sozinho se já validamos um código antes
        if (store.code != null) resume()
        // Runs right away with session still null, so step 1 is highlighted until resume or enter
        // succeeds.
        refreshSteps()
    }

    override fun onDestroy() { watcher.stop(); super.onDestroy() }

    // ===== cores / helpers de layout =====

    private val bg = Color.parseColor("#0E1014")
    private val surface = Color.parseColor("#171A21")
    private val surface2 = Color.parseColor("#1F232C")
    private val line = Color.parseColor("#2A2F3B")
    private val fg = Color.parseColor("#F3F4F6")
    private val muted = Color.parseColor("#9AA3B2")
    private val amber = Color.parseColor("#FFB020")
    private val ink = Color.parseColor("#14110A")
    private val ok = Color.parseColor("#34D17A")
    private val warn = Color.parseColor("#FFB020")
    private val danger = Color.parseColor("#FF6B6B")

    /**
     * Converts dp to pixels and truncates; at a density of 2.625, dp(14) gives 36.75, stored as
     * 36.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    /**
     * A radius of 99 dp is larger than half of the 26 dp badge, which makes the badge a circle.
     */
    private fun rounded(color: Int, radius: Int = 14, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(radius).toFloat()
            if (stroke != null) setStroke(dp(1), stroke)
        }

    private fun text(s: String, size: Float = 15f, bold: Boolean = false, color: Int = fg): TextView =
        TextView(this).apply {
            text = s; textSize = size; setTextColor(color)
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setPadding(0, dp(3), 0, dp(3)); setLineSpacing(0f, 1.2f)
        }

    private fun label(s: String) = text(s.uppercase(), 11f, true, muted).apply { letterSpacing = 0.12f }

    private fun card(vararg children: View): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(16), dp(18), dp(18))
        background = rounded(surface, 18, line)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(14) }
        children.forEach { addView(it) }
    }

    /**
     * With weight set, the width is 0 with weight 1, so buttons in one horizontal row share its
     * width equally; otherwise the button fills the parent width.
     */
    private fun button(label: String, primary: Boolean = false, weight: Boolean = false, onClick: () -> Unit): Button =
        Button(this).apply {
            text = label; isAllCaps = false; textSize = 15f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            stateListAnimator = null
            setTextColor(if (primary) ink else fg)
            background = if (primary) rounded(amber, 12) else rounded(surface2, 12, line)
            layoutParams = if (weight) LinearLayout.LayoutParams(0, dp(50), 1f).apply { setMargins(dp(4), dp(10), dp(4), 0) }
                else LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { topMargin = dp(10) }
            setOnClickListener { onClick() }
        }

    // passo numerado (badge + texto)
    private fun step(n: Int, s: String): Pair<View, Pair<TextView, TextView>> {
        val badge = text("$n", 13f, true, muted).apply { gravity = Gravity.CENTER; setPadding(0, 0, 0, 0) }
        badge.background = rounded(Color.TRANSPARENT, 99, line)
        val txt = text(s, 13f, color = muted)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(badge, LinearLayout.LayoutParams(dp(26), dp(26)).apply { rightMargin = dp(10) })
            addView(txt, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            setPadding(0, dp(4), 0, dp(4))
        }
        // Returns the row to add to the layout, plus the badge and label pair that setStep
        // restyles later.
        return row to (badge to txt)
    }

    /**
     * Steps before i show a check mark in the ok color, step i gets a filled amber badge, and
     * later steps stay muted. For example, i = 1 marks step 1 done and highlights step 2, while i
     * = 3 marks all three done.
     */
    private fun setStep(i: Int) = runOnUiThread {
        steps.forEachIndexed { idx, (badge, lab) ->
            val done = idx < i; val cur = idx == i
            badge.setTextColor(if (done) ok else if (cur) ink else muted)
            badge.text = if (done) "✓" else "${idx + 1}"
            badge.background = when {
                cur -> rounded(amber, 99)
                else -> rounded(Color.TRANSPARENT, 99, if (done) ok else muted)
            }
            lab.setTextColor(if (cur || done) fg else muted)
            lab.typeface = if (cur) Typeface.create("sans-serif-medium", Typeface.BOLD) else Typeface.DEFAULT
        }
    }

    private fun refreshSteps() {
        // The order of the checks decides the result: without a session the step is always 0, even
        // after an install, and done counts only when a session exists.
        val i = when {
            session == null -> 0          // 1 código
            done -> 3                     // tudo concluído
            !watcher.view.ready -> 1      // 2 preparar TV
            else -> 2                     // 3 escolher app
        }
        setStep(i)
    }

    // ===== construção da tela =====

    private fun buildContent(): View {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(32)) }

        val title = text("HubCine", 24f, true).apply {
            // A long press on the title is the only way to open the API address dialog.
            setOnLongClickListener { askApi(); true }  // toque longo: trocar o endereço da API
        }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, dp(16))
            addView(ImageView(this@MainActivity).apply { setImageResource(R.mipmap.ic_launcher) },
                LinearLayout.LayoutParams(dp(46), dp(46)).apply { rightMargin = dp(12) })
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(title)
                addView(text("Instale o app na sua TV Samsung", 13f, color = muted).apply { setPadding(0,0,0,0) })
            })
        })

        // Como funciona (passos fixos)
        val s1 = step(1, "Digite o código do seu revendedor")
        val s2 = step(2, "Prepare a TV (modo desenvolvedor)")
        val s3 = step(3, "Escolha o app e instale")
        steps = listOf(s1.second, s2.second, s3.second)
        root.addView(card(label("Como funciona"), s1.first, s2.first, s3.first))

        // Card: código do revendedor
        codeField = EditText(this).apply {
            // The numeric input type is only a keyboard hint; enter still strips any non-digits.
            hint = "000000"; inputType = InputType.TYPE_CLASS_NUMBER
            setText(store.code ?: "")
            textSize = 30f; typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            gravity = Gravity.CENTER; letterSpacing = 0.25f
            setTextColor(amber); setHintTextColor(line); setBackground(rounded(surface2, 14, line))
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(10) }
        }
        codeError = text("", 13f, color = danger).apply { visibility = View.GONE }
        enterButton = button("Continuar", primary = true) { enter() }
        codeBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(text("Peça o código de 6 números ao seu revendedor.", 14f, color = muted))
            addView(codeField); addView(codeError); addView(enterButton)
        }
        vendorText = text("", 17f, true, ok)
        enteredBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(vendorText)
            addView(button("Usar outro código") { forgetCode() })
        }
        root.addView(card(label("Código do revendedor"), codeBox, enteredBox))

        // Card: sua TV
        tvTitle = text("Procurando sua TV…", 19f, true, warn)
        tvGuide = text("", 14f, color = fg)
        hostIpView = text("", 30f, true, amber).apply {
            gravity = Gravity.CENTER; setTextIsSelectable(true)
            visibility = View.GONE
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            background = rounded(surface2, 14, line)
            setPadding(0, dp(12), 0, dp(12))
        }
        tvList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        ipField = EditText(this).apply {
            hint = "IP da TV (ex.: 192.168.0.42)"; inputType = InputType.TYPE_CLASS_TEXT
            setText(store.lastTvIp ?: ""); setTextColor(fg); setHintTextColor(muted)
            setBackground(rounded(surface2, 12, line)); setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(10) }
        }
        manualBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(text("O IP aparece na TV em Configurações > Geral > Rede > Status da rede.", 12f, color = muted))
            addView(ipField)
            addView(button("Usar este IP", primary = true) {
                val ipTyped = ipField.text.toString().trim()
                if (ipTyped.isNotBlank()) selectTv(ipTyped)
            })
        }
        val tvActions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // The callback reports the last scan's result in the status line.
            addView(button("Procurar de novo", weight = true) { watcher.scan { scanLog() } })
            addView(button("Digitar IP", weight = true) { manualBox.visibility = if (manualBox.visibility == View.VISIBLE) View.GONE else View.VISIBLE })
        }
        root.addView(card(label("Sua TV"), tvTitle, tvGuide, hostIpView, tvList, tvActions, manualBox))

        // Card: apps
        appsHint = text("Digite o código do revendedor para ver os apps.", 14f, color = muted)
        appsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        statusText = text("", 14f, color = fg)
        root.addView(card(label("Instalar na TV"), appsHint, appsBox, statusText))

        return ScrollView(this).apply {
            setBackgroundColor(bg); addView(root); isFillViewport = true
            // Pads the scroll view by the system bar insets so content is not drawn under the
            // status or navigation bar.
            setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom); insets
            }
        }
    }

    private fun askApi() {
        val f = EditText(this).apply { setText(store.apiBase) }
        AlertDialog.Builder(this).setTitle("Endereço da API").setView(f)
            .setPositiveButton("Salvar") { _, _ ->
                store.apiBase = f.text.toString().trim().ifBlank { Store.DEFAULT_API }
                // The saved token came from the old address, so it is dropped and resume logs in
                // again with the saved code.
                api = Api(store.apiBase); store.session = null
                if (store.code != null) resume()
            }.setNegativeButton("Cancelar", null).show()
    }

    // ===== fluxo do assinante =====

    /** Valida o código e mostra os apps. Erros aparecem perto do campo. */
    private fun enter() {
        // Only digits are kept, so "12 34-56" becomes "123456" and passes the length check.
        val code = codeField.text.toString().filter { it.isDigit() }
        if (code.length != 6) return showCodeError("O código tem 6 números.")
        // A disabled button means a check is already running; this stops a second request from a
        // double tap.
        if (!enterButton.isEnabled) return
        enterButton.isEnabled = false; enterButton.text = "Conferindo…"
        thread {
            // On failure the button is restored and the error is shown near the field;
            // return@thread leaves the worker without saving anything.
            val s = runCatching { api.enter(code) }.getOrElse { e ->
                runOnUiThread { enterButton.isEnabled = true; enterButton.text = "Continuar" }
                return@thread showCodeError(e.message ?: "Não consegui conferir o código.")
            }
            runOnUiThread { enterButton.isEnabled = true; enterButton.text = "Continuar" }
            // The code and token are stored only after the server accepts the code.
            store.code = code; store.session = s.token
            showSession(s)
        }
    }

    /** Ao abrir, tenta reconectar automaticamente (token salvo, ou re-entra com o
     *  código) sem o assinante precisar digitar nada de novo. */
    private fun resume() = thread {
        val code = store.code ?: return@thread
        val s = runCatching {
            store.session?.let { token -> try { api.info(token) } catch (e: Api.Unauthorized) { null } }
                ?.let { return@runCatching it }
            api.enter(code).also { store.session = it.token }
        }.getOrElse { return@thread showCodeError(it.message ?: "Não consegui conferir o código.") }
        showSession(s)
    }

    private fun forgetCode() {
        // Clears both saved and in-memory state, and resets done so the step display goes back to
        // step 1.
        store.code = null; store.session = null; session = null; done = false
        runOnUiThread {
            codeField.setText("")
            codeBox.visibility = View.VISIBLE; enteredBox.visibility = View.GONE
            appsBox.removeAllViews(); appsHint.text = "Digite o código do revendedor para ver os apps."
            statusText.text = ""
        }
        refreshSteps()
    }

    /**
     * Safe to call from worker threads because everything runs through runOnUiThread; it also
     * drops the in-memory session, so the step display returns to 1.
     */
    private fun showCodeError(msg: String) = runOnUiThread {
        session = null; codeBox.visibility = View.VISIBLE; enteredBox.visibility = View.GONE
        codeError.text = msg; codeError.visibility = View.VISIBLE
        refreshSteps()
    }

    private fun showSession(s: Api.Session) = runOnUiThread {
        session = s
        codeError.visibility = View.GONE
        codeBox.visibility = View.GONE; enteredBox.visibility = View.VISIBLE
        vendorText.text = "Revendedor: ${s.revendedor}"
        appsBox.removeAllViews()
        // When the account is not OK, no install buttons are added and only the warning is shown.
        if (!s.contaOk) {
            appsHint.text = "A conta Samsung do seu revendedor expirou. Peça para ele abrir o HubCine Master e entrar de novo na conta Samsung."
            appsHint.setTextColor(danger)
        } else {
            appsHint.setTextColor(muted)
            for (a in s.apps) appsBox.addView(button("Instalar ${a.title}", primary = true) { install(a) })
        }
        // The TV card's guide text depends on whether a session exists, so it is redrawn with the
        // latest watcher state.
        showTv(watcher.view)   // re-render do estado da TV para o novo passo
    }

    /** Desenha o estado da TV: título, guia do passo atual e lista de TVs para escolher. */
    private fun showTv(v: TvView) {
        // The name line is shown only when readiness is also known; otherwise only the title is
        // shown.
        tvTitle.text = if (v.nameLine != null && v.readiness != null) "${v.nameLine}\n${v.title}" else v.title
        tvTitle.setTextColor(if (v.ready) ok else warn)
        tvGuide.text = buildString {
            // The "searching for other TVs" note is shown only while a TV is already chosen and a
            // scan is still running.
            if (v.scanning && v.ip != null) append("Procurando outras TVs na rede… aguarde.\n\n")
            append(
                when {
                    // Once the TV is ready, the watcher's guide text is replaced by a prompt for
                    // the next step.
                    v.ready && session == null -> "TV pronta. Digite o código do revendedor acima."
                    v.ready -> "TV pronta. Escolha o app abaixo."
                    else -> v.guide
                }
            )
        }
        hostIpView.text = v.hostIp ?: "?"
        hostIpView.visibility = if (v.showHostIp) View.VISIBLE else View.GONE

        // lista de TVs encontradas: quando nenhuma foi escolhida ou há mais de uma
        tvList.removeAllViews()
        // With one TV found and selected, the list is hidden. With two found, both are listed even
        // after one is chosen, so the user can switch.
        val showList = v.ip == null || v.tvs.size > 1
        if (showList) {
            for (tv in v.tvs) {
                tvList.addView(button("${tv.name ?: "TV Samsung"} · ${tv.ip}") { selectTv(tv.ip) })
            }
        }

        val s = session
        // The apps hint is only rewritten when the account is OK, so an expiry warning set
        // elsewhere is not overwritten.
        if (s != null && s.contaOk) appsHint.text =
            if (v.ready) "Toque no app para instalar na TV."
            else "Os apps aparecem prontos para instalar assim que a TV estiver preparada (passo 2)."

        refreshSteps()
    }

    private fun selectTv(ip: String) {
        // Saved so onCreate can restore this TV on the next launch.
        store.lastTvIp = ip
        runOnUiThread { ipField.setText(ip) }
        watcher.select(ip)
    }

    private fun scanLog() {
        val r = watcher.lastScan ?: return
        // TVs whose tizen value is null still count, and only false is excluded; ms / 1000 is
        // integer division, so 4500 ms shows as 4 s.
        status("Busca em ${r.prefix}.x: ${r.alive} aparelho(s) responderam, ${r.tvs.count { it.tizen != false }} TV(s) Samsung (${r.ms / 1000} s).")
    }

    /**
     * Used as the progress callback for installOnTv, so it must work from any thread.
     */
    fun status(s: String) = runOnUiThread { statusText.text = s }

    /** IP local deste celular/tablet (prefere a rede wireless). */
    fun phoneIp(): String? {
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .sortedBy { if (it.name.startsWith("wlan")) 0 else 1 }
                .flatMap { Collections.list(it.inetAddresses) }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
                ?.hostAddress
        } catch (e: Exception) { null }
    }

    // ===== instalação =====

    private fun install(a: Api.AppInfo) {
        // The checks run in order (session, chosen TV, readiness), and the first one that fails is
        // reported in the status line.
        val s = session ?: return status("Digite o código do revendedor primeiro.")
        val ip = watcher.ip ?: return status("Escolha a TV primeiro.")
        if (!watcher.view.ready) return status("A TV ainda não está pronta: ${watcher.view.title}")
        // While a job runs, a further tap on any install button does nothing.
        if (installing) return
        installing = true
        // The watcher stays paused for the whole install and is resumed in finally.
        watcher.setPaused(true)        // pausa a observação da TV durante a instalação
        thread {
            try {
                // installOnTv calls back with the TV's duid, and signWithRetry turns it into the
                // signed package to install.
                installOnTv(ip, ::status) { duid ->
                    signWithRetry(s, a.id, duid)
                }
                // Setting done lets refreshSteps move to the finished state with all steps
                // checked.
                done = true
                status("Pronto! ${a.title} instalado e aberto na TV.")
            } catch (e: Exception) {
                status("Não deu certo: ${e.message}")
                // Errors whose message contains "expirou" are also shown in red in the apps hint,
                // so they stay visible.
                if (e.message?.contains("expirou") == true) runOnUiThread { appsHint.text = e.message; appsHint.setTextColor(danger) }
            } finally {
                // Always runs, even on failure: the installing flag is cleared, observation
                // resumes, and errors from the refresh are ignored so the step display still
                // updates.
                installing = false
                watcher.setPaused(false)
                runCatching { watcher.refresh() }
                refreshSteps()
            }
        }
    }

    /** Pede a assinatura ao servidor; se a sessão caiu, re-entra com o código salvo uma vez. */
    private fun signWithRetry(s: Api.Session, app: String, duid: String): SignedWgt =
        try {
            api.sign(s.token, app, duid)
        } catch (e: Api.Unauthorized) {
            // With no saved code there is nothing to log in with, and the IOException message
            // reaches the user through install's status line.
            val code = store.code ?: throw IOException("Digite de novo o código do seu revendedor.")
            val renewed = api.enter(code)    // re-valida o código
            // Updates both the saved token and the in-memory session, so later installs use the
            // new login.
            store.session = renewed.token; session = renewed
            api.sign(renewed.token, app, duid)
        }
}
