/*
 * Stand-in for the Agrident reader module: binary frames 02 FF F0 <command> <data> <CRC> 03 with
 * 0x10 escaping; replies 02 FF F0 <status> <payload> 10 <CRC> 03; tags reported in read mode.
 */
package com.dortarix.rfid.stubs

import java.io.ByteArrayOutputStream

class AgridentStandIn(tag: Tag?) : ReaderStandIn(tag) {
    /** Mask bit and the reader's type code, by TagType id. */
    private val types = mapOf(69 to (0x02 to "5"), 74 to (0x04 to "1"), 70 to (0x08 to "2"))
    var enabledMask = 0x0E
    val settings = HashMap<Int, Int>()

    private val tagReadable get() = tag?.let { types[it.type] }?.let { enabledMask and it.first != 0 } == true

    override fun serve() {
        while (true) {
            val frame = readFrame()
            if (frame == null) {
                reply(NAK, 0)
                continue
            }
            val command = frame[3].toInt() and 0xFF
            val data = unescape(frame.copyOfRange(4, frame.size - 2))
            if (scanning && tagReadable && command != 0x96) {
                sendTag()
                continue
            }
            when {
                command == 0x09 -> reply(ACK, command, *version.padEnd(12).take(12).toByteArray())
                command == 0x96 && data.size == 1 -> {
                    scanning = data[0].toInt() == 1
                    reply(ACK, command)
                    if (scanning && tagReadable) sendTag()
                }
                command == 0x28 && data.size == 2 -> {
                    if (data[0].toInt() == 0x33) enabledMask = data[1].toInt() and 0xFF else settings[data[0].toInt()] = data[1].toInt()
                    reply(ACK, command)
                }
                command == 0x29 && data.size == 1 && data[0].toInt() == 0x33 -> reply(ACK, command, enabledMask.toByte())
                else -> reply(NAK, command)
            }
        }
    }

    /** A command frame from 02 to 03, or null when its CRC is wrong. */
    private fun readFrame(): ByteArray? {
        while (read() != 0x02) continue
        val frame = ByteArrayOutputStream().apply { write(0x02) }
        while (true) {
            val b = read()
            frame.write(b)
            val bytes = frame.toByteArray()
            if (b != 0x03 || bytes.size < 6) continue
            if (crc(bytes, bytes.size - 2) == bytes[bytes.size - 2]) return bytes
            // a 0x03 inside the data or as the CRC: the frame goes on if more bytes come
            Thread.sleep(20)
            if (input.available() == 0) return null
        }
    }

    private fun sendTag() {
        val tag = tag!!
        val id = tag.id.toByteArray()
        val type = types.getValue(tag.type).second.toByteArray()
        send(frame(byteArrayOf(0x23, (id.size + 1).toByte()) + id + byteArrayOf((type.size + 1).toByte()) + type))
    }

    private fun reply(status: Int, command: Int, vararg data: Byte) =
        send(frame(byteArrayOf(status.toByte(), command.toByte()) + data))

    private fun frame(payload: ByteArray): ByteArray {
        val escaped = payload.flatMap { if (it.toInt() in listOf(0x02, 0x03, 0x10)) listOf(0x10.toByte(), it) else listOf(it) }
        val head = byteArrayOf(0x02, 0xFF.toByte(), 0xF0.toByte()) + escaped + 0x10
        return head + crc(head, head.size) + 0x03
    }

    private fun unescape(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < data.size) {
            if (data[i].toInt() == 0x10 && i + 1 < data.size) i++
            out.write(data[i++].toInt())
        }
        return out.toByteArray()
    }

    /** CRC-8 (LSB first, feedback 0xB8, start 0) over the first [length] bytes. */
    private fun crc(bytes: ByteArray, length: Int): Byte {
        var crc = 0
        for (i in 0 until length) {
            var byte = bytes[i].toInt()
            for (bit in 0..7) {
                val odd = (crc xor byte) and 1 == 1
                crc = crc shr 1
                if (odd) crc = crc xor 0xB8
                byte = byte shr 1
            }
        }
        return crc.toByte()
    }

    companion object {
        const val ACK = 0x06
        const val NAK = 0x15
    }
}
