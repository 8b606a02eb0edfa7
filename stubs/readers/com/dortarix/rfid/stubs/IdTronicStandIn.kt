/*
 * Stand-in for the IdTronic reader module: frames AA 00 <length> <command> <data> <XOR> BB, replies
 * AA 00 <length> <status> <data> <XOR> BB; one search command per tag type, select and page reads.
 */
package com.dortarix.rfid.stubs

class IdTronicStandIn(tag: Tag?) : ReaderStandIn(tag) {
    /** Search command by TagType id. */
    private val searches = mapOf(0x56 to 69, 0x57 to 64, 0x58 to 65)

    override fun serve() {
        while (true) {
            while (read() != 0xAA) continue
            val frame = mutableListOf(0xAA.toByte(), read().toByte(), read().toByte())
            repeat((frame[2].toInt() and 0xFF) + 2) { frame.add(read().toByte()) }
            val bytes = frame.toByteArray()
            val checksum = (1 until bytes.size - 2).fold(0) { acc, i -> acc xor bytes[i].toInt() }.toByte()
            if (bytes.size < 6 || bytes[bytes.size - 2] != checksum || bytes.last() != END) {
                reply(ERROR)
                continue
            }
            val data = bytes.copyOfRange(4, bytes.size - 2)
            val tag = tag
            when (val command = bytes[3].toInt() and 0xFF) {
                0x51 -> reply(OK, version.toByteArray())
                in searches.keys -> if (tag != null && tag.type == searches[command]) reply(OK, tag.idBytes) else reply(NO_TAG)
                0x59 -> reply(if (tag != null && tag.idBytes.contentEquals(data)) OK else NO_TAG)
                0x5A -> tag?.pages?.get(data.firstOrNull()?.toInt()?.and(0xFF))?.let { reply(OK, it) } ?: reply(NO_TAG)
                else -> reply(ERROR)
            }
        }
    }

    private fun reply(status: Byte, data: ByteArray = ByteArray(0)) {
        val body = byteArrayOf(0xAA.toByte(), 0, (data.size + 1).toByte(), status) + data
        val checksum = (1 until body.size).fold(0) { acc, i -> acc xor body[i].toInt() }.toByte()
        send(body + checksum + END)
    }

    companion object {
        const val OK: Byte = 0x00
        const val NO_TAG: Byte = 0x01
        const val ERROR: Byte = 0x02
        const val END: Byte = 0xBB.toByte()
    }
}
