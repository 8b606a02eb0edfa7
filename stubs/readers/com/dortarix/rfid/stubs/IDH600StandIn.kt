/*
 * Stand-in for the IDH600 reader module: text commands ended by CR, text replies ended by CR LF;
 * properties (P81001 holds the enabled tag-type mask), polling F=1/F=0, tag select and page reads.
 */
package com.dortarix.rfid.stubs

import com.dortarix.rfid.helpers.toHex

class IDH600StandIn(tag: Tag?) : ReaderStandIn(tag) {
    /** Mask bit and the reader's type code, by TagType id. */
    private val types = mapOf(74 to (1 to 1), 69 to (2 to 2), 64 to (4 to 3), 65 to (8 to 4))
    val properties = hashMapOf("P81001" to "15")
    /** The next this many page reads answer ERR=. */
    @Volatile var pageErrors = 0

    private val readable get() = tag?.takeIf { types[it.type]?.let { (bit, _) -> properties.getValue("P81001").toInt() and bit != 0 } == true }

    override fun serve() {
        while (true) {
            val line = readLine()
            send((answer(line) + "\r\n").toByteArray())
            if (line == "F=1") readable?.let { send("D,${types.getValue(it.type).second},${it.id}\r\n".toByteArray()) }
        }
    }

    private fun answer(command: String): String {
        val tag = tag
        return when {
            command == "V?" -> version
            command == "F=0" || command == "F=1" -> {
                scanning = command == "F=1"
                "OK"
            }
            command.matches(Regex("P\\d+=\\d+")) -> {
                properties[command.substringBefore("=")] = command.substringAfter("=")
                "OK"
            }
            command.matches(Regex("P\\d+\\?")) -> properties[command.dropLast(1)]?.let { "${command.dropLast(1)}=$it" } ?: "ERR=2"
            command.matches(Regex("S\\d+=\\w+")) ->
                if (tag != null && command == "S${types[tag.type]?.second}=${tag.id}") "OK" else "ERR=3"
            command.matches(Regex("R\\d+\\?")) -> {
                val page = tag?.pages?.get(command.drop(1).dropLast(1).toInt())
                when {
                    pageErrors > 0 -> "ERR=4".also { pageErrors-- }
                    page == null -> "ERR=4"
                    else -> "${command.dropLast(1)}=${page.toHex()}"
                }
            }
            else -> "ERR=1"
        }
    }
}
