/*
 * Drives a serial RFID reader with framed commands: createCommand builds each frame,
 * sendWaitResponse writes it and readResponse collects the reply up to its end marker, and the
 * other reader calls are built on that pair. startScan switches reading on, then loops on long
 * reads until a tag-data frame (status byte 0x23) arrives. It then stops the reader through
 * stopScan, parses the ID and tag type and reports one ScanResult. The volatile isScanning flag is
 * shared between that loop and stopScan, so a stopScan from another thread ends the loop after its
 * current read. Tag-type settings travel as bit flags, written with command 0x28 and read back
 * with 0x29.
 */
package com.dortarix.rfid.modules

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import android.preference.PreferenceManager
import com.dortarix.rfid.devices.Device
import com.dortarix.rfid.helpers.ScanResult
import com.dortarix.rfid.helpers.TagType
import com.dortarix.rfid.helpers.toHex
import com.dortarix.rfid.services.RfidService
import java.io.IOException
import java.net.SocketTimeoutException
import timber.log.Timber

class AgridentRfidModule(
    context: Context,
    device: Device,
    scanResultListener: RfidModule.ScanResultListener,
    moduleStatusListener: RfidModule.ModuleStatusListener
) :
    SerialRfidModule(
        context,
        device,
        scanResultListener,
        moduleStatusListener,
        48
    ) {
    /**
     * Set by startScan and cleared by stopScan and the scan loop's exits; volatile so a stop from
     * another thread is seen by the loop.
     */
    @Volatile
    private var isScanning = false
    /**
     * Opened on the default preferences file name, where startScan looks up the agrident_id_to_hex
     * flag that getAdvancedSettings offers.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE)

    override fun startScan() {
        // Start scanning.
        val startResponse = sendWaitResponse(createCommand(0x96, byteArrayOf(0x01)))
        Timber.tag("AgridentRfidModule")
            .v("startScan: %s - success=%b", startResponse.toHex(), startResponse[3] == 0x06.toByte())
        isScanning = true

        // Each pass waits up to 2 s for a frame. Timeouts and read errors become null and the loop
        // tries again, so it runs until a tag frame arrives or isScanning is cleared elsewhere.
        while (isScanning) {
            val scanResult = runCatching {
                readResponse(2000)
            }.getOrNull()
            Timber.tag("AgridentRfidModule").v("scan result: %s", scanResult?.toHex())
            val scanResponse = if (scanResult == null) {
                null
            } else {
                val unescapedScanResult = mutableListOf<Byte>()
                // Removes escape bytes: a 0x10 is dropped when the byte after it is 0x02, 0x03 or
                // 0x10, and the last byte compares against 0. For example 23 10 10 41 becomes 23
                // 10 41.
                for (i in scanResult.indices) {
                    val next = runCatching { scanResult[i + 1] }.getOrDefault(0.toByte())
                    if (scanResult[i] == 0x10.toByte() && (next == 0x02.toByte() || next == 0x03.toByte() || next == 0x10.toByte())) {
                        continue
                    }
                    unescapedScanResult.add(scanResult[i])
                }
                unescapedScanResult.toByteArray()
            }
            Timber.tag("AgridentRfidModule")
                .v("unescaped scan result: %s", scanResponse?.toHex())
            // Frames with any other status at index 3 are ignored. The reader is stopped before
            // parsing, so if stopScan throws, the exception leaves startScan and no result is
            // reported.
            if (scanResponse != null && scanResponse.size > 4 && scanResponse[3] == 0x23.toByte()) {
                stopScan()

                // Each length byte counts itself: the field data follows it and the next field starts at index + length
                var index = 4
                // Example: a length byte of 16 at index 4 gives 15 ID bytes at indices 5 to 19,
                // and the tag type length is read at index 20. The checks keep both copies inside
                // the frame.
                val chipIdLength = scanResponse[index].toInt()
                if (chipIdLength < 1 || index + chipIdLength >= scanResponse.size) {
                    Timber.tag("AgridentRfidModule").w("Invalid chip ID length %d", chipIdLength)
                    isScanning = false
                    break
                }
                val idBytes = scanResponse.copyOfRange(index + 1, index + chipIdLength)
                // Decoded with the platform default charset; idBytes keeps the raw bytes even if
                // the text is later converted to hex.
                var id = String(idBytes)
                index += chipIdLength
                val tagTypeLength = scanResponse[index].toInt()
                if (tagTypeLength < 1 || index + tagTypeLength > scanResponse.size) {
                    Timber.tag("AgridentRfidModule").w("Invalid tag type length %d", tagTypeLength)
                    isScanning = false
                    break
                }
                val tagTypeBytes = scanResponse.copyOfRange(index + 1, index + tagTypeLength)
                val tagTypeText = String(tagTypeBytes)

                // The tag type arrives as decimal text; anything that does not parse ends the scan
                // without a result.
                val tagTypeInt = tagTypeText.toIntOrNull()
                if (tagTypeInt == null) {
                    Timber.tag("AgridentRfidModule").w("Invalid tag type %s", tagTypeText)
                    isScanning = false
                    break
                }
                // Maps the reader's type number to a TagType.namedMap key; unknown numbers give 0,
                // and the lookup below then falls back to the N/A label carrying the raw number.
                val type = when (tagTypeInt) {
                    5 -> 69
                    2 -> 70
                    1 -> 74
                    else -> 0
                }

                // Convert ID to hex if the preference is set
                if (preferences.getBoolean("agrident_id_to_hex", false)) {
                    try {
                        // Reads the ID as a decimal Long and prints it as uppercase hex
                        // zero-padded to the ID's own length: "000000000255" (12 characters)
                        // becomes "0000000000FF". Non-numeric or out-of-range IDs throw and keep
                        // the text as read.
                        val hexId = "%0${id.length}X".format(id.toLong())
                        Timber.tag("AgridentRfidModule").v("idToHex %s -> %s", id, hexId)
                        id = hexId
                    } catch (e: NumberFormatException) {
                        Timber.tag("AgridentRfidModule").e(e, "idToHex failed")
                    }
                }

                val typeString: String = TagType.namedMap.get(type, "N/A ($tagTypeInt)")
                // The listener gets the ID text, the raw ID bytes, the display name, the type key
                // and an empty Bundle.
                val result = ScanResult(id, idBytes, typeString, type, Bundle())
                scanResultListener.onScanResult(result)

                isScanning = false
                break
            }
        }
    }

    override fun stopScan() {
        isScanning = false

        var stopResponse: ByteArray
        val began = System.currentTimeMillis()
        // Repeats the stop command until the reply acknowledges (0x06) and echoes 0x96. A failed
        // send counts as an 8-byte zero reply. It gives up after 4 s, twice a scan read's wait, as
        // the scan loop may take a reply.
        while (run {
                if (System.currentTimeMillis() - began > 4000) throw IOException("The reader did not confirm the stop")
                stopResponse = runCatching {
                    sendWaitResponse(createCommand(0x96, byteArrayOf(0x00)))
                }.getOrElse { ByteArray(8) }
                Timber.tag("AgridentRfidModule").v("command=%s - success=%s", stopResponse[4].toInt(), stopResponse[3].toInt())
                // The run block is the loop condition and the body is empty, so this acts as a
                // do-while: true means not yet confirmed, and another stop command is sent.
                stopResponse[3] != 0x6.toByte() || stopResponse[4] != 0x96.toByte()
            }) {
        }
        Timber.tag("AgridentRfidModule").v("stopScan finished")
    }

    override fun isScanning(): Boolean {
        return isScanning
    }

    /**
     * Keys are bit flags that putSetting ORs together and getEnabledTagTypes tests against the
     * reader's flag byte. The values are display names, so flag 2 pairs with key 69, 4 with 74 and
     * 8 with 70.
     */
    override fun getSupportedTagTypes(): HashMap<Int, Any> {
        val supportedTagTypes = HashMap<Int, Any>()
        supportedTagTypes[2] = TagType.namedMap[69]
        supportedTagTypes[4] = TagType.namedMap[74]
        supportedTagTypes[8] = TagType.namedMap[70]
        return supportedTagTypes
    }

    /**
     * The checkbox is persisted under the key that startScan reads and defaults to off.
     */
    override fun getAdvancedSettings(): Array<Preference> {
        // ID to Hex switch
        return arrayOf(CheckBoxPreference(context).apply {
            key = "agrident_id_to_hex"
            title = "ID to Hex"
            summaryOn = "Convert ID to Hex"
            summaryOff = "Don't convert ID to Hex"
            setDefaultValue(false)
            isPersistent = true
        })
    }

    /**
     * Command 0x09 carries no data. A 0x23 status means a tag frame answered instead, so
     * connecting fails with a message for the user. A 0x06 status returns bytes 5 to 16, twelve
     * bytes, as UTF-8 text; anything else is logged and gives null.
     */
    override fun getVersion(): String? {
        val response = sendWaitResponse(createCommand(0x09, byteArrayOf()))
        if (response.size >= 3) {
            if (response[3] == 0x23.toByte()) {
                throw RfidService.UserIOException("Remove all nearby tags while connecting!")
            } else if (response[3] == 0x06.toByte()) {
                if (response.size >= 17) {
                    return response.copyOfRange(5, 17).toString(Charsets.UTF_8)
                } else {
                    Timber.tag("AgridentRfidModule")
                        .w("Response too short with ${response.size} bytes. Need at least 17")
                }
            } else {
                Timber.tag("AgridentRfidModule")
                    .w("Unexpected success code 0x${response[3].toHex()}")
            }
        } else {
            Timber.tag("AgridentRfidModule")
                .w("Response too short with ${response.size} bytes. Need at least 3")
        }
        return null
    }

    /**
     * Always null: no setting is read back from the reader this way.
     */
    override fun getSettingInternal(key: String?, type: Int?): String? {
        return null
    }

    /**
     * Only the tag_types key is handled. Each string in the set is parsed as an integer flag and
     * ORed, so {"2", "8"} sends 0x28 with 33 0A, while a lone "2" gives 0x02, which createCommand
     * escapes to 10 02. Only IOException is caught, so a null or wrong value or a non-numeric
     * string throws. The reply is read but not inspected.
     */
    override fun putSetting(value: Any?, key: String): Boolean {
        var success = false
        if (key ==  "tag_types") {
            try {
                var tagTypeFlags = 0
                for (tagType in value as HashSet<String>) {
                    tagTypeFlags = tagTypeFlags or tagType.toInt()
                }
                Timber.tag("AgridentRfidModule").v("setEnabledTagTypes: %s", tagTypeFlags)
                sendWaitResponse(createCommand(0x28, byteArrayOf(0x33.toByte(), tagTypeFlags.toByte())))
                success = true
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return success
    }

    /**
     * Command 0x29 with 0x33 reads the flag byte back at index 5. Each supported flag whose bits
     * are all set is kept: flags 0x0A with [2, 4, 8] gives [2, 8]. A status other than 0x06, or a
     * reply too short for index 5, gives an empty array.
     */
    override fun getEnabledTagTypes(supportedTypes: Array<Int>): Array<Int> {
        val response = sendWaitResponse(createCommand(0x29, byteArrayOf(0x33)))
        val status = if (response.size > 3) response[3] else null
        if (status == 0x06.toByte() && response.size > 5) {
            val flags = response[5]
            val enabledTagTypes = ArrayList<Int>()
            for (tagType in supportedTypes) {
                if (tagType and flags.toInt() == tagType) {
                    enabledTagTypes.add(tagType)
                }
            }
            Timber.tag("AgridentRfidModule").v("getEnabledTagTypes: %s -> %s", response.toHex(), enabledTagTypes)
            return enabledTagTypes.toTypedArray()
        }
        return arrayOf()
    }

    override fun applySettings() {
        // Sends command 0x28, which putSetting also uses, here with data 0x32 and 0x01; the reply
        // is read but not checked.
        sendWaitResponse(createCommand(0x28, byteArrayOf(0x32, 0x01)))
    }

    @Throws(IOException::class)
    override fun connect() {
        // The device is powered before the superclass opens the serial link.
        device.setPower(true)
        super.connect()
    }

    override fun disconnect() {
        super.disconnect()
    }

    /**
     * Polls available() and reads one byte at a time into a 1024-byte buffer, throwing IOException
     * past that. A frame ends once the current byte is 0x03 and the byte two positions earlier is
     * 0x10, and everything up to it is returned. The timeout counts from the call's start and is
     * checked on every pass, so a stream of bytes with no end marker also times out.
     */
    @Throws(IOException::class)
    fun readResponse(timeout: Int): ByteArray {
        val startTime = System.currentTimeMillis()
        val response = ByteArray(1024)
        var responseIndex = 0

        while (true) {
            val inputStream = this.inputStream ?: throw IOException("InputStream is null")
            if (inputStream.available() > 0) {
                val b = inputStream.read()
                // When byte 4 of the reply is 0x29, a 0x10 arriving at index 5 is taken as an
                // escape and dropped, so the byte after it lands at index 5. getEnabledTagTypes
                // reads its flag byte from there.
                if (responseIndex == 5 && response[4] == 0x29.toByte() && b == 0x10) {
                    // Account for escaping 0x10
                    continue
                }
                if (responseIndex >= response.size) {
                    throw IOException("Response exceeds ${response.size} bytes")
                }
                response[responseIndex] = b.toByte()
                if (responseIndex > 3 && response[responseIndex - 2] == 0x10.toByte() && b.toByte() == 0x03.toByte()) {
                    val result = response.copyOfRange(0, responseIndex + 1)
                    if (DEBUG_SERIAL) {
                        Timber.tag("AgridentRfidModule").v("sequence: %s", result.toHex())
                    }
                    return result
                }
                responseIndex++
            }

            if (System.currentTimeMillis() - startTime > timeout) {
                throw SocketTimeoutException("WaitResponse timed out after ${timeout}ms")
            }
        }
    }

    /**
     * Writes the frame and waits only 200 ms. Whatever frame arrives next is returned, so a
     * pending scan frame can be taken as the reply.
     */
    fun sendWaitResponse(command: ByteArray): ByteArray {
        val outputStream = this.outputStream ?: throw IOException("OutputStream is null")

        outputStream.write(command)

        return readResponse(200)
    }

    companion object {
        @JvmStatic
        fun createCommand(command: Int, data: ByteArray): ByteArray {
            val dataLength = data.size
            var data = data
            if (dataLength > 0) {
                val list = data.map { it.toInt() }
                val escapedData = ArrayList<Int>(list.size)
                for (value in list) {
                    // Control bytes are escaped with a leading 0x10
                    if (value == 0x02 || value == 0x03 || value == 0x10) {
                        escapedData.add(0x10)
                    }
                    escapedData.add(value)
                }
                data = escapedData.map { it.toByte() }.toByteArray()
            }
            // Six fixed bytes: four header bytes, the CRC and the end byte. dataLength is the
            // unescaped size and only decides whether data is copied.
            val sequence = ByteArray(6 + data.size)
            sequence[0] = 0x02
            sequence[1] = 0xFF.toByte()
            sequence[2] = 0xF0.toByte()
            sequence[3] = command.toByte()
            if (dataLength > 0) {
                System.arraycopy(
                    data,
                    0,
                    sequence,
                    4,
                    data.size
                )
            }
            val crcIndex = sequence.size - 2
            var crc = 0
            // Bitwise CRC over every byte before the CRC slot, start byte included. For each bit,
            // lowest first, the low bit of crc XOR that bit decides whether crc is XORed with 0xB8
            // after shifting right. Sign extension of bytes such as 0xFF does not matter, because
            // only the low eight bits are used, and crc stays within 0 to 255.
            for (i in 0 until crcIndex) {
                var byte: Int = sequence[i].toInt()
                for (bit in 0..7) {
                    val odd = (crc xor byte) and 1 == 1
                    crc = crc shr 1
                    if (odd) crc = crc xor 0xB8
                    byte = byte shr 1
                }
            }
            sequence[crcIndex] = crc.toByte()
            sequence[sequence.size - 1] = 0x03
            return sequence
        }
    }
}
