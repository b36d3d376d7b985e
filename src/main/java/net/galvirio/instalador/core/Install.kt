package net.galvirio.instalador.core

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Onde a TV guarda os pacotes antes de instalar. */
private const val TV_TMP = "/home/owner/share/tmp/sdk_tools/tmp/"

/**
 * Instala e abre o app na TV pelo SDB, na thread de quem chama: lê o DUID, pede a assinatura
 * (sign), envia o .wgt, instala e abre. Cada etapa passa por status; uma falha vira IOException
 * com uma mensagem para o assinante.
 */
fun installOnTv(ip: String, status: (String) -> Unit, sign: (duid: String) -> SignedWgt) {
    status("Conectando à TV $ip…")
    Sdb(ip).use { sdb ->
        status("Lendo a identificação da TV…")
        val duid = sdb.shell("0 getduid").lines().map { it.trim() }.lastOrNull { it.isNotEmpty() }
            ?: throw IOException("A TV não informou o DUID dela.")
        status("Assinando o app para esta TV…")
        val pkg = sign(duid)
        val path = "$TV_TMP${pkg.id}.wgt"
        status("Enviando o app para a TV…")
        sdb.push(path, pkg.wgt)
        status("Instalando na TV…")
        val out = sdb.shell("0 vd_appinstall ${pkg.id} $path")
        if ("install completed" !in out) throw IOException("A TV não instalou o app: ${reason(out)}")
        status("Abrindo o app na TV…")
        val opened = sdb.shell("0 was_execute ${pkg.id}")
        if ("failed" in opened) throw IOException("A TV não abriu o app: ${reason(opened)}")
    }
}

/** A linha com "failed" da saída da TV, ou a saída toda. */
private fun reason(out: String) = (out.lines().firstOrNull { "failed" in it } ?: out).trim()

/** Cliente SDB (o enquadramento do ADB) de uma conexão com a TV, um stream por vez. */
private class Sdb(ip: String) : Closeable {
    private class Packet(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    private val socket = Socket()
    private val input: DataInputStream
    private val output: BufferedOutputStream
    private val maxData: Int
    private var lastId = 0

    init {
        try {
            socket.connect(InetSocketAddress(ip, SDB_PORT), 5000)
        } catch (e: IOException) {
            socket.close()
            throw IOException("Não consegui conectar à TV em $ip:$SDB_PORT. Confira o modo desenvolvedor e reinicie a TV.")
        }
        socket.soTimeout = 60_000
        input = DataInputStream(socket.getInputStream().buffered())
        output = BufferedOutputStream(socket.getOutputStream())
        send(CNXN, 0x02000000, 256 * 1024, "host::\u0000".toByteArray())
        val hello = read()
        if (hello.cmd != CNXN) throw IOException("A TV não aceitou a conexão SDB.")
        maxData = hello.arg1
    }

    override fun close() = socket.close()

    fun shell(command: String): String = String(Stream("shell:$command").readToEnd())

    /** Envia bytes para path pelo serviço sync: e espera o OKAY ou o FAIL da TV. */
    fun push(path: String, bytes: ByteArray) {
        val req = ByteArrayOutputStream()
        fun put(id: String, n: Int, body: ByteArray = ByteArray(0)) {
            req.write(id.toByteArray()); req.write(le(n)); req.write(body)
        }
        val spec = "$path,${"644".toInt(8)}".toByteArray()
        put("SEND", spec.size, spec)
        for (at in bytes.indices step 65536) {
            val chunk = bytes.copyOfRange(at, minOf(at + 65536, bytes.size))
            put("DATA", chunk.size, chunk)
        }
        put("DONE", (System.currentTimeMillis() / 1000).toInt())
        val sync = Stream("sync:")
        sync.write(req.toByteArray())
        val head = ByteBuffer.wrap(sync.take(8)).order(ByteOrder.LITTLE_ENDIAN)
        val id = String(ByteArray(4).also { head.get(it) })
        val n = head.int
        if (id == "FAIL") throw IOException("A TV recusou o pacote: ${String(sync.take(n))}")
        if (id != "OKAY") throw IOException("A TV respondeu ao envio com \"$id\".")
        req.reset(); put("QUIT", 0)
        sync.write(req.toByteArray())
        sync.readToEnd()
    }

    private inner class Stream(service: String) {
        private val local = ++lastId
        private val remote: Int
        private var pending = ByteArray(0)
        private var closed = false

        init {
            send(OPEN, local, 0, "$service\u0000".toByteArray())
            remote = awaitOkay()
        }

        /** Espera o OKAY da TV; o que ela escrever enquanto isso fica guardado. */
        private fun awaitOkay(): Int {
            while (true) {
                val p = read()
                when (p.cmd) {
                    OKAY -> return p.arg0
                    WRTE -> keep(p)
                    CLSE -> throw IOException("A TV fechou o serviço SDB.")
                }
            }
        }

        private fun keep(p: Packet) {
            pending += p.data
            send(OKAY, local, p.arg0)
        }

        fun write(bytes: ByteArray) {
            for (at in bytes.indices step maxData) {
                send(WRTE, local, remote, bytes.copyOfRange(at, minOf(at + maxData, bytes.size)))
                awaitOkay()
            }
        }

        /** Os próximos n bytes que a TV escrever. */
        fun take(n: Int): ByteArray {
            while (pending.size < n) {
                val p = read()
                when (p.cmd) {
                    WRTE -> keep(p)
                    CLSE -> throw IOException("A TV fechou o serviço SDB antes de responder.")
                }
            }
            return pending.copyOfRange(0, n).also { pending = pending.copyOfRange(n, pending.size) }
        }

        /** Tudo o que a TV escrever até fechar o stream. */
        fun readToEnd(): ByteArray {
            while (!closed) {
                val p = read()
                when (p.cmd) {
                    WRTE -> keep(p)
                    CLSE -> closed = true
                }
            }
            return pending
        }
    }

    private fun send(cmd: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val head = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xFF }).putInt(cmd xor -1)
        lost { output.write(head.array()); output.write(data); output.flush() }
    }

    private fun read(): Packet = lost {
        val head = ByteBuffer.wrap(ByteArray(24).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = head.int; val arg0 = head.int; val arg1 = head.int; val len = head.int
        head.int
        if (head.int != cmd xor -1) throw IOException("pacote SDB inválido")
        Packet(cmd, arg0, arg1, ByteArray(len).also { input.readFully(it) })
    }

    /** Uma falha de rede no meio do caminho vira uma mensagem para o assinante. */
    private fun <T> lost(io: () -> T): T = try {
        io()
    } catch (e: IOException) {
        throw IOException("A conexão com a TV caiu (${e.message ?: e.javaClass.simpleName}).", e)
    }

    private companion object {
        const val CNXN = 0x4E584E43
        const val OPEN = 0x4E45504F
        const val OKAY = 0x59414B4F
        const val WRTE = 0x45545257
        const val CLSE = 0x45534C43

        fun le(n: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array()
    }
}
