/*
 * Stand-in for the Elatec reader module: commands and replies are hex text ended by CR; it keeps
 * the enabled LF tag-type mask, searches the tag in its field and reads HITAG 1/S pages.
 */
package com.dortarix.rfid.stubs

import com.dortarix.rfid.helpers.toHex

class ElatecStandIn(tag: Tag?) : ReaderStandIn(tag) {
    /** LF types 0x40..0x53 are bits 0..19. */
    val supportedMask = 0xFFFFF
    var enabledMask = supportedMask

    override fun serve() {
        while (true) {
            val request = runCatching { hexBytes(readLine()) }.getOrNull()
            send((answer(request ?: ByteArray(0)).toHex() + "\r").toByteArray())
        }
    }

    private fun answer(request: ByteArray): ByteArray {
        val command = request.take(2).map { it.toInt() }
        val tag = tag
        return when {
            command == listOf(0x00, 0x04) && request.size == 3 -> byteArrayOf(OK, version.length.toByte()) + version.toByteArray()
            command == listOf(0x05, 0x03) -> byteArrayOf(OK) + littleEndian(enabledMask) + ByteArray(4)
            command == listOf(0x05, 0x04) -> byteArrayOf(OK) + littleEndian(supportedMask) + ByteArray(4)
            command == listOf(0x05, 0x02) && request.size == 10 -> {
                enabledMask = (0 until 4).sumOf { (request[2 + it].toInt() and 0xFF) shl (8 * it) } and supportedMask
                byteArrayOf(OK)
            }
            // The request's third byte, the most ID bytes the caller takes, is ignored, so the
            // whole ID comes back, unlike the real reader's search, which returns no more than
            // that many ID bytes.
            command == listOf(0x05, 0x00) && request.size == 3 ->
                if (tag != null && tag.type in 0x40..0x53 && enabledMask and (1 shl (tag.type and 0x1F)) != 0) {
                    val id = tag.idBytes
                    byteArrayOf(OK, 1, tag.type.toByte(), (id.size * 8).toByte(), id.size.toByte()) + id
                } else byteArrayOf(OK, 0)
            command == listOf(0x07, 0x01) && request.size == 3 -> {
                val page = tag?.takeIf { it.type == 0x41 }?.pages?.get(request[2].toInt() and 0xFF)
                if (page != null) byteArrayOf(OK, 1) + page else byteArrayOf(OK, 0)
            }
            else -> byteArrayOf(ERR_UNKNOWN_FUNCTION)
        }
    }

    private fun littleEndian(value: Int) = ByteArray(4) { (value shr (8 * it)).toByte() }

    companion object {
        const val OK: Byte = 0x00
        const val ERR_UNKNOWN_FUNCTION: Byte = 0x01
    }
}
