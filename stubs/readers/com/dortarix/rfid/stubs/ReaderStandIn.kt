/*
 * Stand-in for the reader modules (devices) that this machine lacks: a reader on the far end of a
 * pseudo-terminal pair made by socat, answering each command from its own state. The app reaches it
 * only through SerialPort on the near end, as DeviceInfo.MySingleton.singleton points it there.
 */
package com.dortarix.rfid.stubs

import com.daltavel.bean.DeviceInfo
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files

fun hexBytes(hex: String): ByteArray = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

abstract class ReaderStandIn(@Volatile var tag: Tag?) : Closeable {
    /** A tag in the field: its TagType id, its ID as this reader sends it, and its user-data pages. */
    class Tag(val type: Int, val id: String, val pages: Map<Int, ByteArray> = emptyMap()) {
        val idBytes: ByteArray get() = hexBytes(id)

        companion object {
            /** "type:id[:page=hex,page=hex...]", e.g. "65:0A0B0C0D:16=01020304". */
            fun parse(text: String): Tag {
                val parts = text.split(":")
                val pages = parts.getOrNull(2)?.split(",")?.associate { page ->
                    page.substringBefore("=").toInt() to hexBytes(page.substringAfter("="))
                } ?: emptyMap()
                return Tag(parts[0].toInt(), parts[1], pages)
            }
        }
    }

    val folder: File = Files.createTempDirectory("reader").toFile()
    val nearEnd = File(folder, "near")
    val powerNode = File(folder, "power")
    var version = "SIM-READER 1"
    @Volatile var scanning = false
    /** A reader that is unplugged or hangs: it still takes commands but answers none. */
    @Volatile var silent = false
    private val socat: Process = ProcessBuilder("socat", "pty,raw,echo=0,link=$nearEnd", "pty,raw,echo=0,link=${File(folder, "far")}")
        .redirectErrorStream(true).redirectOutput(File(folder, "socat.log")).start()
    protected lateinit var input: InputStream
    private lateinit var output: OutputStream
    private val server = Thread {
        try {
            serve()
        } catch (e: IOException) {
            // the pair is gone: the stand-in stops
        }
    }

    /** Makes the pair, points the app's port and power node at it and starts answering. */
    fun start(): ReaderStandIn {
        val far = File(folder, "far")
        val deadline = System.currentTimeMillis() + 5000
        while (!(far.exists() && nearEnd.exists())) {
            check(System.currentTimeMillis() < deadline) { "socat made no pair: " + File(folder, "socat.log").readText() }
            Thread.sleep(20)
        }
        input = FileInputStream(far)
        output = FileOutputStream(far)
        DeviceInfo.MySingleton.singleton.apply {
            serialPortName = nearEnd.path
            powerManagerName = powerNode.path
            powerOnCMD = "1".toByteArray()
            powerOffCMD = "0".toByteArray()
        }
        server.isDaemon = true
        server.start()
        return this
    }

    /** Reads commands and answers them until the pair is closed. */
    protected abstract fun serve()

    protected fun send(bytes: ByteArray) = synchronized(this) {
        if (silent) return@synchronized
        output.write(bytes)
        output.flush()
    }

    protected fun read(): Int = input.read().also { if (it < 0) throw IOException("pair closed") }

    /** A text command, up to the CR that ends it. */
    protected fun readLine(): String {
        val line = StringBuilder()
        while (true) {
            val c = read().toChar()
            if (c == '\r') return line.toString()
            line.append(c)
        }
    }

    override fun close() {
        socat.destroy()
        socat.waitFor()
        runCatching { input.close() }
        runCatching { output.close() }
        folder.deleteRecursively()
    }

    companion object {
        /** The stand-in for a module's setting value, with a tag in its field. */
        fun forModule(module: String, tag: Tag?): ReaderStandIn = when (module) {
            "agrident" -> AgridentStandIn(tag)
            "elatec" -> ElatecStandIn(tag)
            "idh600" -> IDH600StandIn(tag)
            "idtronic" -> IdTronicStandIn(tag)
            else -> throw IllegalArgumentException("no stand-in for module $module")
        }
    }
}
