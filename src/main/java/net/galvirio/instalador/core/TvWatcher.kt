package net.galvirio.instalador.core

import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject

/** Porta da API da TV (api/v2) e porta do SDB, aberta só com o modo desenvolvedor valendo. */
const val TV_API_PORT = 8001
const val SDB_PORT = 26101

/**
 * Acha as TVs Samsung na rede do celular e acompanha a escolhida: cada mudança vira um novo
 * [TvView] entregue a onChange, a partir das threads do próprio watcher.
 */
class TvWatcher(private val phoneIp: () -> String?, private val onChange: (TvView) -> Unit) {

    /** Resultado da última busca: prefix "192.168.0", alive = aparelhos que responderam. */
    class Scan(val prefix: String, val alive: Int, val tvs: List<Tv>, val ms: Long)

    @Volatile var view = TvView()
        private set
    val ip: String? get() = view.ip
    @Volatile var lastScan: Scan? = null
        private set

    @Volatile private var paused = false
    @Volatile private var loop: Thread? = null
    private val scanLock = Any()

    @Synchronized private fun update(change: (TvView) -> TvView) {
        view = change(view)
        onChange(view)
    }

    /** Escolhe a TV e a confere já, fora da thread de quem chamou. */
    fun select(ip: String) {
        update { it.copy(ip = ip, readiness = null, nameLine = null) }
        thread { probe(ip) }
    }

    /** Varre o /24 do celular; done roda quando a busca termina. */
    fun scan(done: () -> Unit = {}) {
        val me = phoneIp()
        update { it.copy(hostIp = me, scanning = me != null) }
        if (me == null) return done()
        thread {
            synchronized(scanLock) {
                update { it.copy(scanning = true) }
                val prefix = me.substringBeforeLast('.')
                val t0 = System.currentTimeMillis()
                val pool = Executors.newFixedThreadPool(64)
                val answers = try {
                    (1..254).map { n -> pool.submit(Callable { knock("$prefix.$n") }) }.mapNotNull { it.get() }
                } finally { pool.shutdown() }
                val tvs = answers.mapNotNull { it.tv }
                lastScan = Scan(prefix, answers.size, tvs, System.currentTimeMillis() - t0)
                update { it.copy(tvs = tvs, scanning = false) }
                if (view.ip == null && tvs.size == 1) select(tvs[0].ip)
            }
            done()
        }
    }

    /** Laço de fundo: confere a TV escolhida a cada poucos segundos, a não ser em pausa. */
    fun start() {
        if (loop != null) return
        val t = thread(start = false, isDaemon = true) {
            while (loop === Thread.currentThread()) {
                try { Thread.sleep(PERIOD_MS) } catch (e: InterruptedException) { break }
                if (!paused) runCatching { refresh() }
            }
        }
        loop = t
        t.start()
    }

    fun stop() { loop?.interrupt(); loop = null }

    fun setPaused(p: Boolean) { paused = p }

    /** Confere a TV escolhida agora, na thread de quem chamou. */
    fun refresh() { view.ip?.let { probe(it) } }

    private fun probe(ip: String) {
        val me = phoneIp()
        val dev = device(ip)
        val r = when {
            dev == null -> Readiness.UNREACHABLE
            tizen(dev) == false -> Readiness.NOT_TIZEN
            dev.optString("developerMode") != "1" -> Readiness.DEV_OFF
            dev.optString("developerIP") != me -> Readiness.OTHER_HOST
            accepts(ip, SDB_PORT, 2000) != true -> Readiness.RESTART
            else -> Readiness.READY
        }
        val name = dev?.let { listOf(it.optString("name"), it.optString("modelName")) }
            ?.filter { it.isNotBlank() }?.joinToString(" · ")?.ifBlank { null }
        update { if (it.ip != ip) it else it.copy(readiness = r, nameLine = name, hostIp = me) }
    }

    private class Answer(val tv: Tv?)

    /** null: ninguém respondeu; senão o aparelho respondeu, e tv é a TV Samsung que ele for. */
    private fun knock(host: String): Answer? = when (accepts(host, TV_API_PORT, 500)) {
        null -> null
        false -> Answer(null)
        true -> Answer(device(host)?.let { Tv(host, it.optString("name").ifBlank { null }, tizen(it)) })
    }

    /** Pelo device.OS da TV; null quando ela não diz o sistema. */
    private fun tizen(device: JSONObject): Boolean? = device.optString("OS").ifBlank { null }?.let { it == "Tizen" }

    /** true: aceitou; false: recusou (o aparelho existe); null: sem resposta. */
    private fun accepts(host: String, port: Int, timeoutMs: Int): Boolean? = try {
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        true
    } catch (e: ConnectException) {
        false
    } catch (e: IOException) {
        null
    }

    /** O objeto device de GET /api/v2/; null quando a TV não responde com JSON da Samsung. */
    private fun device(host: String): JSONObject? = try {
        val c = URL("http://$host:$TV_API_PORT/api/v2/").openConnection() as HttpURLConnection
        c.connectTimeout = 2000; c.readTimeout = 3000
        try {
            JSONObject(c.inputStream.use { String(it.readBytes()) }).getJSONObject("device")
        } finally { c.disconnect() }
    } catch (e: Exception) {
        null
    }

    private companion object { const val PERIOD_MS = 3000L }
}
