/*
 * Drives an Elatec reader over a serial link with an ASCII-hex protocol. Each command is hex text
 * ending in a carriage return, and sendWaitResponse polls the input stream for a reply in the same
 * form, then decodes it into bytes. The enabled tag types are a bitmask. putSetting and
 * applySettings build it, setEnabledTagTypes sends it and saves it under "elatec_enabled_types" on
 * success, and two query methods read masks back. startScan polls readScanResult on the caller's
 * thread until a tag arrives or stopScan sets the volatile flag, then may reverse FDX bits or read
 * user pages before reporting.
 */
package com.dortarix.rfid.modules

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.dortarix.rfid.devices.Device
import com.dortarix.rfid.helpers.ScanResult
import com.dortarix.rfid.helpers.TagType
import com.dortarix.rfid.helpers.getNString
import com.dortarix.rfid.helpers.getTerminator
import com.dortarix.rfid.helpers.toHex
import java.io.IOException
import java.net.SocketTimeoutException
import timber.log.Timber

class ElatecRfidModule(
    context: Context,
    device: Device,
    scanResultListener: RfidModule.ScanResultListener,
    listener: RfidModule.ModuleStatusListener
) : SerialRfidModule(context, device, scanResultListener, listener, 48) {

    /**
     * Written by the thread inside startScan and read by stopScan and isScanning from other
     * threads; stopScan spins until this goes false.
     */
    @Volatile
    private var scanning = false
    /**
     * Set by stopScan and checked by the scan loop before and after each poll; startScan clears
     * it, so a stop issued before a scan starts is forgotten.
     */
    @Volatile
    private var requestStopScan = false
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * The value saved by the last successful setEnabledTagTypes is sent again; 1067 is used when
     * nothing has been saved, and a stored -1 leaves the reader unchanged.
     */
    override fun applySettings() {
        val tagTypes =
            PreferenceManager.getDefaultSharedPreferences(context).getInt("elatec_enabled_types", 1067)
        if (tagTypes != -1) {
            setEnabledTagTypes(tagTypes)
        }
    }

    override fun getEnabledTagTypes(supportedTypes: Array<Int>): Array<Int> {
        val output = "0503\r".toByteArray()
        val result = sendWaitResponse(200, output)

        // Reply bytes 1 to 8 hold a 64-bit mask, least significant byte first, so they are
        // reversed before hex parsing; a reply shorter than nine bytes makes copyOfRange throw.
        val resultSub = result.copyOfRange(1, 9).reversedArray()
        val resultLong = resultSub.toHex().toLong(16)

        Timber.tag(TAG).v("getEnabledTagTypes: %s -> %s -> %s", result.toHex(), resultSub.toHex(), resultLong)

        return supportedTypes.filter {
            // Only the low five bits of a type choose the bit, for example type 70 gives 70 and 31
            // = 6, mask 0x40.
            val mask = (1 shl (it and 0x1F)).toLong()
            resultLong and mask == mask
        }.toTypedArray()
    }

    override fun getSupportedTagTypes(): HashMap<Int, Any> {
        val output = "0504\r".toByteArray()
        val result = sendWaitResponse(200, output)

        val resultSub = result.copyOfRange(1, 9)
        val resultSubReversed = resultSub.reversedArray()
        val resultLong = resultSubReversed.toHex().toLong(16)

        Timber.tag(TAG)
            .v("getSupportedTagTypes: %s -> %s -> %s -> %s", result.toHex(), resultSub.toHex(), resultSubReversed.toHex(), resultLong)

        val supportedTagTypes = HashMap<Int, Any>()

        // Types 64 to 83 map to mask bits 0 to 19, so only the lowest 20 bits of the reported mask
        // are examined.
        for (i in 64..83) {
            val mask = (1 shl (i and 0x1F)).toLong()
            if (resultLong and mask == mask) {
                supportedTagTypes[i] = TagType.namedMap[i]
            }
        }

        return supportedTagTypes
    }

    override fun getVersion(): String? {
        val output = "0004FF\r".toByteArray()
        val result = sendWaitResponse(2000, output)

        // A non-zero status byte or a reply too short to hold a length yields null instead of a
        // version.
        if (result.size < 2 || result[0].toInt() != 0x00) {
            return null
        }

        // Byte 1 is the text length, for example a reply 00 03 41 42 43 gives the three bytes at
        // indices 2 to 4, decoded as "ABC".
        val resultSub = result.copyOfRange(2, result[1] + 2)
        return String(resultSub)
    }

    override fun isScanning(): Boolean = scanning

    override fun putSetting(value: Any?, key: String): Boolean {
        try {
            // Convert settings into configuration via tag types
            @Suppress("UNCHECKED_CAST")
            when (key) {
                "tag_types" -> {
                    // Each set entry is parsed as a type number and folded into the low 32 bits,
                    // for example {"64", "65"} sets bits 0 and 1, giving 3. Only IOException is
                    // caught here, so a parse or cast error propagates.
                    var bitmask = 0
                    for (index in (value as HashSet<String>)) {
                        bitmask = bitmask or (1 shl (index.toInt() and 0x1F))
                    }
                    return setEnabledTagTypes(bitmask)
                }
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return false
    }

    @Throws(IOException::class)
    fun readScanResult(): ByteArray? {
        val output = "050020\r".toByteArray()
        val result = sendWaitResponse(2000, output)

        if (DEBUG_SERIAL) Timber.tag(TAG).v("scan result: %s", result.toHex())

        // A usable reply has status 0 in byte 0, 1 in byte 1 and at least the five header bytes;
        // anything else reads as no tag yet.
        if (result.size < 5 || result[0].toInt() != 0x00 || result[1].toInt() != 0x01) {
            return null
        }

        val dataLength = result[4]
        val dataEndIndex = 5 + dataLength

        // Byte 4 is the length of the data that follows the header; the full reply is returned,
        // and startScan slices the data itself.
        if (dataEndIndex > result.size) {
            Timber.tag(TAG).w("DataEndIndex was outside result buffer")
            return null
        }

        return result
    }

    /**
     * The buffer holds 1024 characters including the terminator. A carriage return only ends the
     * reply once at least one character precedes it; a leading one stays in the buffer.
     */
    @Throws(IOException::class)
    fun sendWaitResponse(timeOutMillis: Int, request: ByteArray): ByteArray {
        outputStream?.write(request) ?: throw IOException("OutputStream is null")

        // The loop busy-polls without sleeping and runs at least once; SocketTimeoutException is
        // an IOException, so callers that catch IOException also catch a timeout.
        val initialTime = System.currentTimeMillis()
        val responseArray = ByteArray(1024)
        var responseIndex = 0

        do {
            inputStream?.run {
                if (available() > 0) {
                    val inputByte = read().toByte()
                    responseArray[responseIndex] = inputByte

                    // End of response message
                    if (responseIndex > 0 && inputByte == '\r'.code.toByte()) {
                        // Drop the trailing carriage return
                        val resultShort = responseArray.copyOfRange(0, responseIndex)

                        // Decode ASCII hex pairs into bytes
                        val resultArray = ByteArray(resultShort.size / 2)
                        // Each pair of uppercase hex characters becomes one byte, for example
                        // "0A1F" gives 0x0A and 0x1F; an odd trailing character is dropped by the
                        // integer division.
                        for (index in 0 until resultShort.size / 2) {
                            val byteStartUpper = resultShort[index * 2].toInt()
                            val byteUpper = if (byteStartUpper >= 'A'.code) byteStartUpper - 'A'.code + 10 else byteStartUpper - '0'.code
                            val byteStartLower = resultShort[index * 2 + 1].toInt()
                            val byteLower = if (byteStartLower >= 'A'.code) byteStartLower - 'A'.code + 10 else byteStartLower - '0'.code
                            resultArray[index] = ((byteUpper shl 4) + byteLower).toByte()
                        }
                        if (DEBUG_SERIAL) Timber.tag(TAG).v("sequence: %s", resultArray.contentToString())
                        return resultArray
                    }
                    responseIndex++
                }
            } ?: throw IOException("InputStream is null")
        } while (System.currentTimeMillis() - initialTime <= timeOutMillis)
        throw SocketTimeoutException("WaitResponse timed out after ${timeOutMillis}ms")
    }

    /**
     * Returns false when the reader answers with a non-zero status; the preference is written only
     * after a status of 0.
     */
    @Throws(IOException::class)
    fun setEnabledTagTypes(tagTypes: Int): Boolean {
        val bytes = byteArrayOf((tagTypes shr 24).toByte(), (tagTypes shr 16).toByte(), (tagTypes shr 8).toByte(), tagTypes.toByte())
        // The message is command 05 02, then the four mask bytes least significant first, then
        // four zero bytes for the upper half. For example 1067 = 0x42B gives 05 02 2B 04 00 00 00
        // 00 00 00.
        val message = byteArrayOf(5,2,bytes[3],bytes[2],bytes[1],bytes[0], 0, 0, 0, 0)
        Timber.tag(TAG).v("setTagTypes: %s -> %s -> %s", tagTypes, bytes.toHex(), message.toHex())
        val output = ByteArray(21)
        val messageString = message.toHex()

        for (bi in 0 until 20) {
            output[bi] = messageString[bi].code.toByte()
        }
        output[20] = 0x0D.toByte()

        val result = sendWaitResponse(200, output)

        Timber.tag(TAG).v("setTagTypes: response=%s", result.toHex())

        // The isEmpty check must come first so that an empty decoded reply returns false instead
        // of failing on index 0.
        if (result.isEmpty() || result[0].toInt() != 0) {
            return false
        }

        // commit writes synchronously, so the stored mask is in place before true is returned and
        // later applySettings calls.
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
            putInt("elatec_enabled_types", tagTypes)
            commit()
        }

        return true
    }

    /**
     * Only the first tag is reported, and the listener runs on this thread before startScan
     * returns; a second call while scanning is ignored.
     */
    override fun startScan() {
        Timber.tag(TAG).v("startScan: isScanning=%s", scanning)

        if (scanning) {
            Timber.tag(TAG).d("startScan: discarded because isScanning was true")
            return
        }
        scanning = true
        requestStopScan = false
        // Blocks the calling thread and polls every 100 ms until a tag is read, a stop is
        // requested or a poll fails. Only the first tag is reported.
        while (!requestStopScan) {
            // A failed poll clears scanning and ends the scan with its error.
            val scanReply = runCatching { readScanResult() }.onFailure {
                scanning = false
            }.getOrThrow()

            // A stop that arrives during a poll discards that poll's reply even if it holds a tag.
            if (requestStopScan) {
                scanning = false
                break
            }

            // A failed page read or user-data setting also clears scanning as its error escapes.
            runCatching { scanReply?.let { scanResult ->
                val bundle = Bundle()

                // The reply header is status, presence flag, tag type, ID bit count and data byte
                // count; the data begins at index 5.
                val tagType = scanResult[2]
                val idBitCount = scanResult[3]
                val dataByteCount = scanResult[4]
                var data = scanResult.copyOfRange(5, 5 + dataByteCount)

                if (tagType.toInt() == 0x45 && preferences.getBoolean("elatec_fdx_fix", true)) {
                    for (i in data.indices) {
                        // The bit order within each byte is reversed, for example 0x0B (00001011)
                        // becomes 0xD0 (11010000).
                        data[i] = (Integer.reverse((data[i].toInt() and 0xFF) shl 24) and 0xFF).toByte()
                    }
                }

                val id = StringBuilder()
                for (idByte in data) {
                    // A Byte formatted with %02X prints as two unsigned digits, so 0x80 gives
                    // "80", not a sign-extended value.
                    id.append(String.format("%02X", idByte))
                }

                if (DEBUG_SERIAL) {
                    Timber.tag(TAG)
                        .i("Found tag! TagType: %d | IDBitCount: %d | DataByteCount: %d | ID: %s", tagType, idBitCount, dataByteCount, id)
                }

                // For tag type 0x41 with user data enabled, extra page reads follow the scan, and
                // the status listener is told first.
                if (tagType.toInt() == 0x41 && preferences.getBoolean("userdata_enabled", false)) {
                    moduleStatusListener.onStateChange()

                    // TODO: Maybe support other memory configurations?
                    val startIndex = preferences.getNString("userdata_block", "4").toInt()
                    // Each block counts as four pages, so the defaults of block 4 and one block
                    // read pages 16 to 19.
                    val readPageCount = preferences.getNString("userdata_block_count", "1").toInt() * 4
                    val readData = mutableListOf<Byte>()

                    for (i in 0 until readPageCount) {
                        val readDataIndex = startIndex * 4 + i
                        // Only the low byte of the page number is sent, so page numbers wrap after
                        // 255.
                        var index = byteArrayOf(readDataIndex.toByte()).toHex()
                        if (index.length == 1) { index = "0$index" }
                        val rdCmd = "0701$index\r"
                        val output = rdCmd.toByteArray()
                        val result = sendWaitResponse(200, output)

                        Timber.tag(TAG).v("read page %d/%d at 0x%02X: %s -> %s", i, readPageCount, readDataIndex, rdCmd, result.toHex())

                        // Pages whose reply lacks the flag byte 1 are skipped silently, so
                        // readData can be shorter than requested.
                        if (result.size > 2 && result[1].toInt() == 0x01) {
                            readData.addAll(result.copyOfRange(2, result.size).toList())
                        }
                    }

                    Timber.tag(TAG).v("reading done. Got %s", readData.toByteArray().toHex())

                    if (preferences.getBoolean("userdata_broadcast", false)) {
                        bundle.putString("read_type", "block")
                        bundle.putInt("read_index", startIndex)
                        bundle.putByteArray("read_data", readData.toByteArray())
                        bundle.putString("read_data_hex", readData.toByteArray().toHex())
                    } else {
                        // Without broadcast, the page bytes are appended to the ID text after the
                        // configured separator, and the reported data becomes that whole text.
                        id.append(preferences.getNString("userdata_separator", "dash").getTerminator())
                        id.append(readData.toByteArray().toHex())
                        data = id.toString().toByteArray()
                    }

                    SystemClock.sleep(100)
                }

                // scanning is cleared before the listener runs, so a stopScan waiting on another
                // thread is released at this point.
                scanning = false

                val result = ScanResult(
                    id.toString(),
                    data,
                    TagType.namedMap.get(tagType.toInt(), "N/A"),
                    tagType.toInt(),
                    bundle
                )
                scanResultListener.onScanResult(result)
                // runCatching and let are inline, so this return leaves startScan itself.
                return
            } }.onFailure { scanning = false }.getOrThrow()

            SystemClock.sleep(100)
        }
        scanning = false
    }

    /**
     * This must be called from a thread other than the one inside startScan, because it sleeps in
     * 50 ms steps until that loop clears scanning.
     */
    override fun stopScan() {
        requestStopScan = true
        while (scanning) {
            SystemClock.sleep(50)
        }
    }

    override fun getSettingKeys(): Array<String> {
        return arrayOf("userdata")
    }

    override fun getSettingInternal(key: String?, type: Int?): String? {
        return null
    }

    /**
     * The checkbox default of true matches the default that startScan uses when it reads
     * "elatec_fdx_fix".
     */
    override fun getAdvancedSettings(): Array<Preference> {
        val checkBoxPreference = CheckBoxPreference(context)
        checkBoxPreference.key = "elatec_fdx_fix"
        checkBoxPreference.title = "FDX ID fix"
        checkBoxPreference.summaryOn = "Convert FDX ID"
        checkBoxPreference.summaryOff = "Don't convert FDX ID"
        checkBoxPreference.setDefaultValue(true)
        checkBoxPreference.isPersistent = true
        return arrayOf(checkBoxPreference)
    }

    @Throws(IOException::class)
    override fun connect() {
        // The device is powered before the base class connection is made.
        device.setPower(true)
        super.connect()
    }

    companion object {
        private const val TAG = "ElatecRfidModule"
    }
}
