/*
 * Drives a serial reader by framing commands with createCommand, writing them with
 * sendWaitResponse, and reading reply bytes until an end byte arrives. A successful reply is
 * turned into a ScanResult for the listener. startScan cycles through enabledTagTypes, sending one
 * read command per type and waiting up to 2000 ms for each. It stops when a reply reports success
 * or when stopScan sets requestStopScan, and stopScan then waits for isScanning to drop.
 * setEnabledTagTypes builds the enabled list from a bitmask and stores that mask in the default
 * preferences, where applySettings reads it back. connect powers the device before the superclass
 * opens the port.
 */
package com.dortarix.rfid.modules

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.dortarix.rfid.devices.NautizX2Device
import com.dortarix.rfid.helpers.IdTronicFdxDecoder
import com.dortarix.rfid.helpers.ScanResult
import com.dortarix.rfid.helpers.TagType
import com.dortarix.rfid.helpers.getNString
import com.dortarix.rfid.helpers.getTerminator
import com.dortarix.rfid.helpers.toHex
import timber.log.Timber
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Flags 48 (0x30) have the 0x10 bit set, so SerialRfidModule opens the port at 9600 baud rather
 * than 115200.
 */
class IdTronicRfidModule(
    context: Context,
    device: NautizX2Device,
    scanResultListener: RfidModule.ScanResultListener,
    listener: RfidModule.ModuleStatusListener
) : SerialRfidModule(context, device, scanResultListener, listener, 48) {
    @Volatile
    private var isScanning: Boolean = false
    /**
     * startScan checks this only after each reply returns or times out and at the top of each
     * pass, so a stop can take up to the 2000 ms reply wait to take effect.
     */
    @Volatile
    var requestStopScan = false
    /**
     * This is kept across scans: a miss advances it, but a success returns without advancing, so
     * the next scan starts with the type that last hit.
     */
    var tagTypeIndex = 0
    /**
     * Holds the keys of getSupportedTagTypes whose bits were all set in the last mask; it stays
     * empty until setEnabledTagTypes runs.
     */
    val enabledTagTypes = ArrayList<Int>()

    /**
     * This is the default preferences file, which startScan reads for the FDX fix and the userdata
     * keys.
     */
    val preferences = context.getSharedPreferences(android.preference.PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE)

    override fun getSettingKeys(): Array<String> = arrayOf("userdata")
    /**
     * Each key is a single bit (2, 4, 8) that doubles as a mask bit for setEnabledTagTypes and
     * picks the read command in startScan.
     */
    override fun getSupportedTagTypes(): HashMap<Int, Any> = hashMapOf(
        2 to TagType.namedMap[69],
        4 to TagType.namedMap[64],
        8 to TagType.namedMap[65]
    )
    override fun isScanning(): Boolean = isScanning
    /**
     * The supportedTypes argument is ignored, and the result is a new array copied from the
     * current list.
     */
    override fun getEnabledTagTypes(supportedTypes: Array<Int>): Array<Int> {
        Timber.tag("IdTronicRfidModule").d("getEnabledTagTypes: %s", enabledTagTypes)
        return enabledTagTypes.toTypedArray()
    }

    override fun applySettings() {
        PreferenceManager.getDefaultSharedPreferences(context)
            .getInt("idtronic_enabled_types", 14).let {
                if (it != -1) setEnabledTagTypes(it)
            }
    }

    @Throws(IOException::class)
    override fun connect() {
        // The reader is powered before the superclass opens the port and waits 200 ms.
        device.setPower(true)
        super.connect()
    }

    override fun getAdvancedSettings(): Array<Preference> = arrayOf(CheckBoxPreference(context).apply {
        key = "idtronic_fdx_fix"
        title = "FDX ID fix"
        summaryOn = "Convert FDX ID"
        summaryOff = "Don't convert FDX ID"
        // The default true matches the default used by the getBoolean call in startScan, so the
        // conversion is on until the box is cleared.
        setDefaultValue(true)
        isPersistent = true
    })

    override fun getVersion(): String? {
        val response = sendWaitResponse(200, createCommand(0x51, byteArrayOf()))
        Timber.tag("IdTronicRfidModule").d("getVersion: %s", response.toHex())
        // Reply data runs from index 4 up to length+3 exclusive. For example, a length byte of 5
        // yields the four bytes at 4..7.
        if (response.size >= 3 && response[DATA_STATUS] == COMMAND_SUCCESS) return String(response.copyOfRange(DATA_DATA, response[DATA_LENGTH] + 3))
        return null
    }

    override fun putSetting(value: Any?, key: String): Boolean {
        try {
            when(key) {
                "tag_types" -> {
                    @Suppress("UNCHECKED_CAST")
                    setEnabledTagTypes((value as HashSet<String>).fold(0) { acc, type -> acc or type.toInt() })
                    return true
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Any key other than tag_types is reported as not handled.
        return false
    }

    override fun getSettingInternal(key: String?, type: Int?): String? = null

    /**
     * Bytes are read one at a time as they become available. The read ends on an END_TAG byte that
     * is not the first byte and is the only byte still pending, so an 0xBB with more bytes queued
     * behind it is kept as data. The timeout counts from the write, and SocketTimeoutException is
     * thrown once it has passed with no finished reply.
     */
    fun sendWaitResponse(timeoutInMs: Int, bytes: ByteArray): ByteArray {
        val os = outputStream ?: throw IOException("OutputStream is null")
        os.write(bytes)
        val responseBytes = ByteArray(1024)
        val t0 = System.currentTimeMillis()
        var byteIndex = 0
        while (true) {
            val ins = inputStream ?: throw IOException("InputStream is null")
            val available = ins.available()
            if (available > 0) {
                responseBytes[byteIndex] = ins.read().toByte()
                val byte = responseBytes[byteIndex]
                if (byteIndex > 0 && byte == END_TAG && available == 1) break
                byteIndex++
            }
            if (System.currentTimeMillis() - t0 > timeoutInMs) throw SocketTimeoutException("WaitResponse timed out after ${timeoutInMs}ms")
        }
        // The returned copy includes the END_TAG byte.
        return responseBytes.copyOfRange(0, byteIndex + 1)
    }

    fun setEnabledTagTypes(tagTypes: Int): Boolean {
        enabledTagTypes.clear()
        for (supportedTagType in getSupportedTagTypes()) {
            // A key is enabled only if all of its bits are in the mask. For example, mask 6
            // enables 2 and 4 but not 8.
            val enabled = supportedTagType.key and tagTypes == supportedTagType.key
            if (enabled) enabledTagTypes.add(supportedTagType.key)
        }
        Timber.tag("IdTronicRfidModule").d("setEnabledTagTypes: %s -> %s", tagTypes, enabledTagTypes)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        with(sharedPref.edit()) {
            putInt("idtronic_enabled_types", tagTypes)
            // commit writes synchronously, so applySettings sees the new mask right after this
            // returns.
            commit()
        }
        return true
    }

    override fun startScan() {
        Timber.tag("IdTronicRfidModule").v("startScan: isScanning=%s", isScanning)
        // A second call during a scan returns at once without a listener callback.
        if (isScanning) {
            Timber.tag("IdTronicRfidModule").d("startScan: discarded because isScanning was true")
            return
        }

        isScanning = true
        requestStopScan = false
        while (!requestStopScan) {
            // loop all enabled tag types
            if (tagTypeIndex >= enabledTagTypes.size) {
                // The list can shrink between scans, so the saved index is wrapped back to 0
                // before use.
                tagTypeIndex = 0
            }
            // With nothing enabled, the scan ends and reports a null result.
            if (enabledTagTypes.isEmpty()) {
                Timber.tag("IdTronicRfidModule").w("started scan but no tag is enabled")
                isScanning = false
                scanResultListener.onScanResult(null)
                return
            }
            val currentTagType = enabledTagTypes[tagTypeIndex]
            val cmd = when (currentTagType) {
                2 -> createCommand(0x56, byteArrayOf())
                4 -> createCommand(0x57, byteArrayOf())
                8 -> createCommand(0x58, byteArrayOf())
                else -> byteArrayOf()
            }
            // A request that times out counts as a miss, and the loop goes on to the next type.
            val response = runCatching {
                sendWaitResponse(2000, cmd)
            }.getOrNull()

            // A reply that arrives after a stop request is dropped, and no result is reported.
            if (requestStopScan) {
                isScanning = false
                return
            }

            if (DEBUG_SERIAL)
                Timber.tag("IdTronicRfidModule").v("scan result: %s", response?.toHex())
            // check if scan was successful
            if (response != null && response.size > DATA_STATUS && response[DATA_STATUS] == COMMAND_SUCCESS) {
                // The bundle receives the read data only when userdata_broadcast is on.
                val bundle = Bundle()

                // extract the tag's ID
                val id = response.copyOfRange(DATA_DATA, response[DATA_LENGTH] + 3)
                // Type 8 bytes are reversed, type 2 bytes are rebuilt below, and other types keep
                // the bytes as read.
                var rawData = when (currentTagType) {
                    8 -> id.reversedArray()
                    2 -> {
                        val reverseHex = IdTronicFdxDecoder.REVERSE_HEX_ARRAY
                        val builder = StringBuilder()
                        // rearrange the raw FDX bits into 8 bytes
                        val rearranged = ByteArray(8)
                        // Bytes 0 to 4 are nibble-swapped into positions 3 to 7 (for example 0x12
                        // becomes 0x21). Bits of bytes 5 and 6 are spliced into positions 2 and 3,
                        // and byte 8 fills position 1 while its low bit becomes bit 3 of position
                        // 0. At least 9 ID bytes are needed.
                        rearranged[7] = ((id[4].toInt() shr 4 and 0x0F) or (id[4].toInt() shl 4 and 0xF0)).toByte()
                        rearranged[6] = ((id[3].toInt() shl 4 and 0xF0) or (id[3].toInt() shr 4 and 0x0F)).toByte()
                        rearranged[5] = ((id[2].toInt() shl 4 and 0xF0) or (id[2].toInt() shr 4 and 0x0F)).toByte()
                        rearranged[4] = ((id[1].toInt() shl 4 and 0xF0) or (id[1].toInt() shr 4 and 0x0F)).toByte()
                        rearranged[3] = ((id[6].toInt() shl 2 and 0x0C) or (id[0].toInt() shl 4 and 0xF0) or (id[0].toInt() shr 4 and 0x0F)).toByte()
                        rearranged[2] = ((id[6].toInt() shl 2 and 0xF0) or (id[6].toInt() shr 6 and 0x03) or (id[5].toInt() shl 2 and 0x0C)).toByte()
                        rearranged[1] = id[8]
                        rearranged[0] = (id[8].toInt() shl 3 and 0x08).toByte()
                        rearranged.forEach {
                            // Each byte becomes two characters, high nibble first, each looked up
                            // by nibble in REVERSE_HEX_ARRAY.
                            builder.append(reverseHex[it.toInt() ushr 4 and 0x0F]).append(reverseHex[it.toInt() and 0x0F])
                        }
                        // Pairs of characters are parsed as base-16 values, giving 8 bytes again.
                        val fdxBytes = builder.toString().chunked(2).map { it.toShort(16).toByte() }.toByteArray()
                        if (preferences.getBoolean("idtronic_fdx_fix", true)) {
                            // reverse the bit order of every byte
                            for (i in fdxBytes.indices) {
                                // Shifting the byte into bits 24 to 31 before Integer.reverse
                                // leaves its mirror in the low 8 bits. For example, 0x12 becomes
                                // 0x48 and 0x01 becomes 0x80.
                                fdxBytes[i] = (Integer.reverse((fdxBytes[i].toInt() and 0xFF) shl 24) and 0xFF).toByte()
                            }
                        }
                        fdxBytes
                    }
                    else -> id
                }
                if (DEBUG_SERIAL)
                    Timber.tag("IdTronicRfidModule").v("scan result: id=%s", rawData.toHex())
                var idText = rawData.toHex()
                val tagType = when(currentTagType){
                    // These are the same TagType.namedMap keys used by getSupportedTagTypes: 0x45
                    // is 69, 0x40 is 64 and 0x41 is 65.
                    2 -> 0x45
                    4 -> 0x40
                    8 -> 0x41
                    else -> 0
                }
                // A failed select, page read or user-data setting clears isScanning before the error
                // escapes.
                runCatching { if (currentTagType == 8 && preferences.getBoolean("userdata_enabled", false)) {
                    // This runs only for type 8 with userdata_enabled, and signals a state change
                    // before the extra reads.
                    moduleStatusListener.onStateChange()

                    // select tag
                    val selectResponse = sendWaitResponse(200, createCommand(0x59, response.copyOfRange(DATA_DATA, response[DATA_LENGTH] + 3)))
                    Timber.tag("IdTronicRfidModule").v("select: %s", selectResponse.toHex())

                    // read user data
                    val userDataBlock = preferences.getNString("userdata_block", "4").toInt()
                    // Each block counts as four pages, so block 4 with a count of 1 reads pages 16
                    // to 19.
                    val userDataCount = preferences.getNString("userdata_block_count", "1").toInt() * 4
                    val userdata = ArrayList<Byte>()
                    for (i in 0 until userDataCount) {
                        val blockIndex = i + userDataBlock * 4
                        val readCmd = createCommand(0x5A, byteArrayOf(blockIndex.toByte()))
                        val pageResponse = sendWaitResponse(200, readCmd)
                        Timber.tag("IdTronicRfidModule").v("read page %d/%d at 0x%02X: %s -> %s", i, userDataCount, blockIndex, readCmd.toHex(), pageResponse.toHex())
                        // Pages whose reply is short or not successful are skipped, so userdata
                        // can come back shorter than requested.
                        if (pageResponse.size >= 3 && pageResponse[DATA_STATUS] == COMMAND_SUCCESS) userdata.addAll(pageResponse.copyOfRange(DATA_DATA, pageResponse[DATA_LENGTH] + 3).toList())
                    }
                    Timber.tag("IdTronicRfidModule").v("reading done. Got %s", userdata.toByteArray().toHex())

                    // With broadcast, the data goes into the bundle and the ID text is left alone.
                    // Otherwise the separator and data hex are appended to the text, and rawData
                    // becomes the bytes of that text.
                    if (preferences.getBoolean("userdata_broadcast", false)) {
                        bundle.putString("read_type", "block")
                        bundle.putInt("read_index", userDataBlock)
                        bundle.putByteArray("read_data", userdata.toByteArray())
                        bundle.putString("read_data_hex", userdata.toByteArray().toHex())
                    } else {
                        idText += preferences.getNString("userdata_separator", "dash").getTerminator() + userdata.toByteArray().toHex()
                        rawData = idText.toByteArray()
                    }
                    SystemClock.sleep(100)
                } }.onFailure { isScanning = false }.getOrThrow()
                // The flag is cleared before onScanResult, so a startScan called from the listener
                // is not discarded by the guard.
                isScanning = false
                // A type code missing from TagType.namedMap is named "N/A (n)" using the module's
                // own type key.
                val result = ScanResult(idText, rawData, TagType.namedMap.get(tagType, "N/A ($currentTagType)"), tagType, bundle)
                scanResultListener.onScanResult(result)
                return
            }
            // On a miss, the scan moves to the next enabled type after a 100 ms pause.
            tagTypeIndex++
            SystemClock.sleep(100)
        }
        // This is reached when requestStopScan is found set at the top of the loop.
        isScanning = false
    }

    override fun stopScan() {
        requestStopScan = true
        // The call blocks the caller until startScan clears isScanning, and returns at once if no
        // scan is running.
        while (isScanning) SystemClock.sleep(50)
    }

    companion object {
        /** Create an IdTronic command and add checksum.
         *
         *  The full command is Escape Code(0xAA) + Data Length (2 bytes) + Command + Data + Checksum(Simple XOR) + End Code(0xBB).
         */
        fun createCommand(id: Int, data: ByteArray): ByteArray {
            // The frame has a four-byte header, the data, a checksum and an end byte. For example,
            // command 0x51 with no data gives AA 00 01 51 50 BB, where 0x50 is 0x00 xor 0x01 xor
            // 0x51.
            val command = ByteArray(DATA_DATA + data.size + 2)
            command[DATA_ESCAPE] = ESCAPE
            // Only the low length byte at index 2 is written, and index 1 stays 0; the length
            // counts the command byte plus the data.
            command[DATA_LENGTH] = (data.size + 1).toByte()
            command[DATA_ID] = id.toByte()
            if (data.isNotEmpty()) System.arraycopy(data, 0, command, DATA_DATA, data.size)
            var checksum = 0
            // The XOR covers index 1 through the last data byte, so the escape byte is left out.
            for (k in 1 until DATA_DATA + data.size) checksum = checksum xor command[k].toInt()
            command[DATA_DATA + data.size] = checksum.toByte()
            command[DATA_DATA + data.size + 1] = END_TAG
            return command
        }

        // byte positions in commands and responses
        const val DATA_ESCAPE = 0
        const val DATA_LENGTH = 2
        /**
         * The command byte of a request and the status byte of a reply share index 3.
         */
        const val DATA_ID = 3
        const val DATA_STATUS = 3
        const val DATA_DATA = 4

        // Escape Code(0xAA) + Data Length + Command + Checksum(Simple XOR) + End Code(0xBB)
        const val ESCAPE: Byte = 0xAA.toByte()
        const val END_TAG: Byte = 0xBB.toByte()

        const val COMMAND_SUCCESS: Byte = 0x00.toByte()
    }
}
