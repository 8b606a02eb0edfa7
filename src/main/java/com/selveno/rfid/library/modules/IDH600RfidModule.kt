/*
 * Drives a serial RFID reader module in one of two protocols, chosen by classId. When classId is 0
 * it sends CR-terminated text commands and reads CR LF lines. Any other classId uses binary
 * frames, built by createCommand and read by readResponse, with STX/ETX, escape bytes and a
 * checksum. connect powers the device and opens the link, applySettings restores the tag-type
 * mask, and startScan blocks until a tag arrives, rewrites its ID according to stored preferences
 * and reports it to scanResultListener. stopScan clears the volatile scanning flag that ends the
 * scan loops. Tag-type bitmasks from getSupportedTagTypes are written by putSetting and read back
 * by getEnabledTagTypes.
 */
package com.selveno.rfid.library.modules

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.selveno.rfid.library.devices.Device
import com.selveno.rfid.library.helpers.ScanResult
import com.selveno.rfid.library.helpers.TagType
import com.selveno.rfid.library.helpers.UserIOException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import timber.log.Timber

/**
 * classId 1 runs at 9600 baud and passes null as the port argument; every other classId runs at
 * 115200 baud with the device's serial port. Throughout the class, only classId 0 takes the
 * text-protocol branches.
 */
class IDH600RfidModule(
        context: Context,
        serialDevice: Device,
        scanResultListener: RfidModule.ScanResultListener,
        moduleStatusListener: RfidModule.ModuleStatusListener,
        private val classId: Int
) : SerialRfidModule(context, serialDevice, scanResultListener, moduleStatusListener,
        if (classId == 1) 9600 else 115200,
        if (classId == 1) null else serialDevice.serialPort) {

    companion object {
        /**
         * Builds a binary frame: STX, address 0xFF, the constant 240 in the length slot whatever
         * the data size, the command byte, escaped data, one checksum byte and ETX. For example,
         * command 0x96 with data [1] needs no escaping and gives the 7-byte frame 02 FF F0 96 01
         * crc 03.
         */
        fun createCommand(command: Int, data: ByteArray) : ByteArray {
            // escape data
            val escapedData = if (data.isNotEmpty()) data.run {
                // Each 0x02, 0x03 or 0x10 data byte gets a 0x10 placed before it, so data [0x33,
                // 0x10] becomes [0x33, 0x10, 0x10] and the frame grows to 9 bytes.
                val escapedArrayList = ArrayList<Byte>(size)
                forEach {
                    if (it == 0x02.toByte() || it == 0x03.toByte() || it == 0x10.toByte()) escapedArrayList.add(0x10)
                    escapedArrayList.add(it)
                }
                escapedArrayList.toByteArray()
            } else data
            // The six extra bytes are STX, address, length, command, checksum and ETX.
            val sequence = ByteArray(escapedData.size + 6)
            var crc = 0
            var position = 0
            // header
            // stx
            sequence[position++] = 0x02
            // address
            sequence[position++] = 255.toByte()
            // length
            sequence[position++] = 240.toByte()
            // command
            sequence[position++] = command.toByte()
            // data
            if (escapedData.isNotEmpty()) escapedData.copyInto(sequence, position)
            position += escapedData.size
            // checksum over header and data
            (0 until position).forEach { index ->
                var seed = sequence[index].toUInt()
                // This is a bitwise CRC-8 that starts at 0 and takes each byte least-significant
                // bit first. When the low bits of the seed and crc differ, crc is shifted right
                // and XORed with 0xb8; otherwise it is only shifted. The sum covers the header and
                // the escaped data.
                repeat(8) {
                    crc = if ((seed xor crc.toUInt()) and 0x01u != 0u) {
                        (crc.toUInt() shr 1 xor 0xb8u).toInt() and 0xff
                    } else (crc.toUInt() shr 1).toInt() and 0xff
                    seed = (seed shr 1) and 0xffu
                }
            }
            // The checksum byte is written as it is, with no escaping, and ETX follows it.
            sequence[position++] = (crc and 0xff).toByte()
            // etx
            sequence[position] = 0x03.toByte()

            return sequence
        }

        /**
         * Reverses the byte order of a hex string. For example, "0A1B2C" is parsed pairwise into
         * 0x0A 0x1B 0x2C, reversed and rendered by toHex. An odd-length input leaves a
         * one-character last chunk, which is parsed as a single digit.
         */
        fun reverseId(hexId: String): String {
            val bytes = hexId.chunked(2).run {
                val array = ArrayList<Byte>(this.size)
                this.forEach { array.add(it.toInt(16).toByte()) }
                array.toByteArray()
            }
            return bytes.reversedArray().toHex()
        }

        /**
         * Reverses the bit order of one hex byte. The byte is moved into the top 8 bits, the whole
         * Int is bit-reversed and the low 8 bits are kept. For example, "01" becomes 0x01000000,
         * then 0x00000080, then 0x80.
         */
        fun byteShift(byte: String): String {
            return (byte.toInt(16).shl(24)).reverseBits().and(0xff).toByte().toHex()
        }

        /**
         * Text-protocol command: the command string followed by a single CR, with no LF.
         */
        fun createCommand(cmd: String) = "$cmd\r".toByteArray()
    }

    /**
     * Holds the option keys from advancedSettings, which startScan reads on every tag. It is also
     * where setEnabledTagTypes caches the mask.
     */
    val preferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Volatile because the blocking loops in startScan poll it while stopScan, possibly on another
     * thread, clears it to end them. In the text branch it also turns away a second startScan
     * while one is running.
     */
    @Volatile
    private var scanning = false

    override fun applySettings() {
        when {
            // Binary branch: sends command 0x28 with data [0x32, 1] through the framed
            // one-argument sendWaitResponse.
            classId != 0 -> sendWaitResponse(createCommand(0x28, byteArrayOf(0x32, 1)))

            else -> {
                // restore the enabled tag types saved by setEnabledTagTypes
                val enabledTypes = PreferenceManager.getDefaultSharedPreferences(context).getInt("idh600_enabled_types", -1)
                // -1 means setEnabledTagTypes has never stored a mask, so nothing is sent and the
                // module keeps its current setting.
                if (enabledTypes != -1) setEnabledTagTypes(enabledTypes)
            }
        }
    }

    @Throws(IOException::class)
    override fun connect() {
        when {
            classId != 0 -> {
                // Power is switched on before super.connect, so the module is supplied before the
                // link is opened.
                device.power = true
                super.connect()
            }

            else -> {
                device.power = true
                super.connect()
                (runCatching {
                    // F=0 is the same write stopScan uses. Only exceptions, such as a read
                    // timeout, turn into the IOException below; a reply other than "OK" only makes
                    // writeProperty return false, and initialisation carries on.
                    writeProperty("F", "0")
                    writeProperty("P81005", "2")
                }).onFailure { throwable ->
                    throw IOException("Failed to initialize module", throwable)
                }
            }
        }
    }

    override val advancedSettings: Array<Preference>
        get() = when {
            // startScan reads these keys in the binary branch, with false as the fallback for
            // both.
            classId != 0 -> arrayOf(
                    CheckBoxPreference(context).apply {
                        key = "agrident_id_to_hex"
                        title = "ID to Hex"
                        setSummaryOn("Convert ID to Hex")
                        setSummaryOff("Don't convert ID to Hex")
                        setDefaultValue(false)
                        isPersistent = true
                    },
                    CheckBoxPreference(context).apply {
                        key = "agrident_reverse_id"
                        title = "Reverse ID"
                        setSummaryOn("Reverse ID bytes")
                        setSummaryOff("Don't reverse ID bytes")
                        setDefaultValue(false)
                        isPersistent = true
                    })
            else -> arrayOf(
                    CheckBoxPreference(context).apply {
                        // The defaults here match the fallbacks passed to getBoolean and getString
                        // in startScan: true for the HDX fix and FDX auto-reverse, false for the
                        // others, and an empty string for the animal overwrite. An unset option
                        // therefore behaves the same as one saved at its default.
                        key = "radioforce_hdx_fix"
                        title = "HDX ID fix"
                        setSummaryOn("Convert HDX ID")
                        setSummaryOff("Don't convert HDX ID")
                        setDefaultValue(true)
                        isPersistent = true
                    },
                    CheckBoxPreference(context).apply {
                        key = "radioforce_hdx_convert_bcd"
                        title = "HDX as BCD"
                        setSummaryOn("Convert HDX as BCD")
                        setSummaryOff("Don't convert HDX as BCD")
                        setDefaultValue(false)
                        isPersistent = true
                    },
                    CheckBoxPreference(context).apply {
                        key = "radioforce_hdx_reverse"
                        title = "HDX reverse bytes"
                        setSummaryOn("Reverse byte order on HDX tags")
                        setSummaryOff("Don't reverse byte order on HDX tags")
                        setDefaultValue(false)
                        isPersistent = true
                    },
                    ListPreference(context).apply {
                        key = "radioforce_hdx_bcd_animal_overwrite"
                        title = "Force HDX Animal ID"
                        entries = arrayOf("Don't overwrite", "Set to 0", "Set to 1")
                        entryValues = arrayOf("", "0", "1")
                        setDefaultValue("")
                        isPersistent = true
                        setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                    },
                    CheckBoxPreference(context).apply {
                        key = "radioforce_fdx_fix"
                        title = "FDX ID fix"
                        setSummaryOn("Convert FDX ID")
                        setSummaryOff("Don't convert FDX ID")
                        setDefaultValue(false)
                        isPersistent = true
                    },
                    CheckBoxPreference(context).apply {
                        key = "radioforce_fdx_auto_reverse"
                        title = "FDX ID auto fix order"
                        setSummary("Reverse order when FDX ID ends with 00004000")
                        setDefaultValue(true)
                        isPersistent = true
                    },
                    CheckBoxPreference(context).apply {
                        key = "radioforce_em_fix"
                        title = "EM ID fix"
                        setSummaryOn("Convert EM ID")
                        setSummaryOff("Don't convert EM ID")
                        setDefaultValue(false)
                        isPersistent = true
                    })
        }

    override val settingKeys: Array<String>
        get() = when {
            // The text branch exposes only "userdata"; getSettingInternal below does nothing in
            // either branch.
            classId != 0 -> super.settingKeys
            else -> arrayOf("userdata")
        }

    override fun getSettingInternal(key: String) {
        // nop
    }

    /**
     * Only the "tag_types" key is handled. The value must be a HashSet of decimal strings, and
     * their bits are ORed into one mask. Only IOException is caught, so a failed cast or a
     * NumberFormatException from a non-numeric entry leaves this method.
     */
    override fun putSetting(value: Any?, key: String): Boolean {
        when {
            classId != 0 -> {
                when (key) {
                    "tag_types" -> {
                        try {
                            val enabledTypes: HashSet<String> = value as HashSet<String>
                            var finalValue = 0
                            // For example, {"2", "4"} gives 2 or 4 = 6.
                            enabledTypes.forEach { finalValue = finalValue or it.toInt() }
                            Timber.tag("AgridentRfidModule").v("setEnabledTagTypes: %s", finalValue)
                            // Command 0x28 with selector 0x33 and the mask; toByte keeps only the
                            // low 8 bits of the mask.
                            sendWaitResponse(createCommand(0x28, byteArrayOf(0x33.toByte(), finalValue.toByte())))

                            return true
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            else -> {
                when (key) {
                    "tag_types" -> {
                        try {
                            val enabledTypes: HashSet<String> = value as HashSet<String>
                            var finalValue = 0
                            enabledTypes.forEach { finalValue = finalValue or it.toInt() }

                            // The text branch returns setEnabledTagTypes' result, which is true
                            // only after an "OK" reply.
                            val success = setEnabledTagTypes(finalValue)
                            return success
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        // Reached for any other key, and after an IOException in either branch.
        return false
    }

    /**
     * Blocks the caller until one tag is reported or scanning is cleared by stopScan. Each branch
     * delivers at most one result per call.
     */
    override fun startScan() {
        when {
            classId != 0 -> {
                // The reply's byte 3 is only logged as success when it is 0x06; scanning is set in
                // every case.
                sendWaitResponse(createCommand(0x96, byteArrayOf(1))).also {
                    Timber.tag("AgridentRfidModule").v("startScan: %s - success=%b", it.toHex(), it[3] == 0x06.toByte())
                    scanning = true
                }
                while (scanning) {
                    // read tag or nullify after timeout
                    val response = runCatching { readResponse(2000) }.getOrNull()
                    Timber.tag("AgridentRfidModule").v("scan result: %s", response?.toHex())

                    // drop escape bytes in front of 0x02, 0x03 and 0x10
                    val unescaped = response?.let { raw ->
                        val bytes = ArrayList<Byte>()
                        for (index in raw.indices) {
                            val next = runCatching { raw[index + 1] }.getOrDefault(0.toByte())
                            val current = raw[index]
                            // A 0x10 is dropped when the byte after it is 0x02, 0x03 or 0x10. For
                            // the last byte, the failed index lookup defaults the next byte to 0,
                            // so the last byte is always kept.
                            if (current != 0x10.toByte() || next != 0x02.toByte() && next != 0x03.toByte() && next != 0x10.toByte()) {
                                bytes.add(current)
                            }
                        }
                        bytes.toByteArray()
                    }
                    Timber.tag("AgridentRfidModule").v("unescaped scan result: %s", unescaped?.toHex())

                    // wait for a tag response
                    if (unescaped == null || unescaped[3] != 0x23.toByte()) continue

                    // The reader is stopped before the frame is parsed. If the stop is not
                    // confirmed within 4 s, stopScan's IOException leaves this method and no
                    // result is delivered.
                    stopScan()
                    val idLength = unescaped[4].toInt()
                    // Id
                    var id = unescaped.copyOfRange(5, idLength + 4)
                    if (preferences.getBoolean("agrident_reverse_id", false)) {
                        id = id.reversedArray()
                    }
                    // The ID bytes are taken as character text, not as binary.
                    val idString = String(id)

                    // The byte at idLength + 4 gives the length of a decimal text field that
                    // starts at idLength + 5. With idLength 16, the length byte is at index 20 and
                    // the digits start at 21.
                    val tagType = String(unescaped.copyOfRange(idLength + 5, idLength + 4 + unescaped[idLength + 4])).toInt()
                    // Module codes 1, 2 and 5 are translated into the shared type numbers 74, 70
                    // and 69; any other code gives 0.
                    val type = when (tagType) {
                        1 -> 74
                        2 -> 70
                        5 -> 69
                        else -> 0
                    }

                    val resultId = if (preferences.getBoolean("agrident_id_to_hex", false)) {
                        try {
                            // Reads the ID as a decimal number and prints it as uppercase hex,
                            // zero-padded to the decimal's digit count. For example, "123" is 0x7B
                            // and with "%03X" becomes "07B". A value that does not fit in a Long
                            // keeps the decimal text.
                            val hexId = String.format("%0" + idString.length + "X", idString.toLong(10))
                            Timber.tag("AgridentRfidModule").v("idToHex %s -> %s", idString, hexId)
                            hexId
                        } catch (e: NumberFormatException) {
                            Timber.tag("AgridentRfidModule").e(e, "idToHex failed")
                            idString
                        }
                    } else idString

                    // Unknown types get "N/A (code)" carrying the module's own code.
                    val typeName = TagType.namedMap.get(type, "N/A ($tagType)")
                    scanResultListener.onScanResult(ScanResult(resultId, id, typeName, type, Bundle()))
                    scanning = false
                    break
                }
            }

            else -> {
                if (!scanning) {
                    // Starts continuous reading. An exception from this write leaves startScan
                    // before scanning is set.
                    val answer = writeProperty("F", "1")
                    Timber.tag("RadioforceRfidModule").v("startScan: %b", answer)
                    scanning = true
                    var readResult: ByteArray?
                    do {
                        // Checked on every turn, so stopScan from another thread makes this return
                        // without a result.
                        if (!scanning) return
                        // Lines not starting with 'D', and timed-out reads, are skipped.
                        readResult = runCatching { readResponseCrLf(2000) }.getOrNull()
                    } while (readResult == null || readResult[0] != 'D'.code.toByte())  // check if read successful
                    Timber.tag("RadioforceRfidModule").v("scan result: %s (%s)", readResult.toHex(), String(readResult))
                    val extras = Bundle()
                    // Splits into at most three fields, so any commas in the ID stay in field 2.
                    // For example, "D,1,0123ABCD" gives type 1 and the ID "0123ABCD".
                    String(readResult).split(",", limit = 3).run {
                        var resultType = 0
                        var id = this[2].toByteArray()
                        val tagTypeNumber = this[1].toInt()
                        // Module codes 1 to 4 become 74, 69, 64 and 65; any other code leaves
                        // resultType at 0.
                        when (tagTypeNumber) {
                            1 -> resultType = 74
                            2 -> resultType = 69
                            3 -> resultType = 64
                            4 -> resultType = 65
                        }

                        var hexID = String(id)
                        // Convert HDX tag as BCD
                        if (resultType == 74 && preferences.getBoolean("radioforce_hdx_convert_bcd", false)) {
                            val animalOverwrite = preferences.getString("radioforce_hdx_bcd_animal_overwrite", "")
                            // Parses the ID as unsigned hex and writes it as binary, padded to 64
                            // digits and reversed, so character i is bit i. The result is the flag
                            // (bit 0 or the overwrite), then the decimal of bits 16 to 25, then
                            // the decimal of bits 26 to 63, each field read with its lowest bit as
                            // the most significant digit. For example, 0x1 with no overwrite gives
                            // "1" + "0" + "0" = "100". A non-hex ID throws out of startScan.
                            val numData = hexID.toULong(16).toString(2)
                            val bcdData = StringBuilder(
                                    ((if (64 > numData.length) {
                                        ("0".repeat(64 - numData.length) + numData).toString()
                                    } else numData.substring(0)))
                            ).reverse().toString().run {
                                (if (animalOverwrite.isNullOrEmpty()) substring(0, 1) else animalOverwrite) +
                                        substring(16, 26).toLong(2) + substring(26).toLong(2)
                            }
                            // create new result
                            id = bcdData.toByteArray()
                            hexID = bcdData
                        } else if (resultType == 74 && preferences.getBoolean("radioforce_hdx_fix", true)) {
                            // Walks the byte pairs from last to first and bit-reverses each one,
                            // which reverses all the bits of the ID. For example, "0102" gives
                            // "40" then "80", so "4080".
                            hexID = (hexID.length - 2 downTo 0 step 2).fold("") {
                                data, index -> data + byteShift(hexID.substring(index, index+2))
                            }
                            // create new result
                            id = hexID.toByteArray()
                        }

                        val reverseBytes = preferences.getBoolean("radioforce_hdx_reverse", false)
                        // Runs on whatever hexID holds after the step above, including the decimal
                        // BCD text, which reverseId then parses as hex pairs.
                        if (resultType == 74 && reverseBytes) {
                            hexID = reverseId(hexID)
                            // create new result
                            id = hexID.toByteArray()
                        }

                        if (resultType == 69 && preferences.getBoolean("radioforce_fdx_fix", false)) {
                            // Bit-reverses each byte but keeps the byte order; "01" becomes "80".
                            // Byte order is reversed only when the result ends with "00004000".
                            hexID = (0 until hexID.length step 2).fold("") {
                                data, index -> data + byteShift(hexID.substring(index, index+2))
                            }
                            // check if reverse is needed
                            if (hexID.endsWith("00004000") && preferences.getBoolean("radioforce_fdx_auto_reverse", true)) {
                                hexID = reverseId(hexID)
                            }
                            // create new result
                            id = hexID.toByteArray()
                        }

                        if (resultType == 64 && preferences.getBoolean("radioforce_em_fix", false)) {
                            // Bit-reverses each byte and then swaps its two hex digits, which
                            // reverses the bits within each nibble. For example, "01" gives "80"
                            // and then "08".
                            hexID = (0 until hexID.length step 2).fold("") {
                                data, index -> data + hexID.substring(index,
                                    index+2).let { StringBuilder(byteShift(it)).reverse().toString() }
                            }

                            // create new result
                            id = hexID.toByteArray()
                        }

                        // User data is read only for type 65 and only when enabled; the scan
                        // result below is delivered whether or not the read succeeds.
                        if (resultType == 65 && preferences.getBoolean("userdata_enabled", false)) {
                            // notify the status listener before reading
                            moduleStatusListener.onStateChange()

                            // retrieve user preferences for user data read
                            val startBlock = preferences.getNString("userdata_block", "4").toInt()
                            // Each block is four pages. With the defaults, block 4 and count 1
                            // give readUserData(4, 4), which reads page addresses 16 to 19.
                            val readSize = preferences.getNString("userdata_block_count", "1").toInt() * 4

                            val userdata = ArrayList<Byte>()
                            // call the select method
                            val selectAnswer = runCatching { sendWaitResponse(createCommand("S" + tagTypeNumber + "=" + hexID), false, 200) }.getOrNull()
                            Timber.tag("RadioforceRfidModule").v("select: %s (%s)", selectAnswer?.toHex(), if (selectAnswer != null) String(selectAnswer) else "NULL")
                            // When selection or reading fails, the user is told and userdata stays
                            // empty, so the ID goes out unchanged.
                            if (selectAnswer == null) moduleStatusListener.onUserError("Failed to connect to tag")
                            else runCatching {
                                readUserData(startBlock, readSize)
                            }.onFailure { throwable ->
                                // alert the user to the failure in reading to the tag
                                moduleStatusListener.onUserError(throwable.message ?: "Unexpected error while reading tag data")
                            }.getOrNull()?.run {
                                // set answer data
                                userdata.clear()
                                userdata.addAll(this)
                            }
                            Timber.tag("RadioforceRfidModule").v("reading done. Got %s", userdata.toByteArray().toHex())

                            // use the user data
                            if (userdata.size > 0) {
                                // With broadcast on, the data travels in the extras bundle and the
                                // ID is left as it is.
                                if (preferences.getBoolean("userdata_broadcast", false)) {
                                    extras.putString("read_type", "block")
                                    extras.putInt("read_index", startBlock)
                                    extras.putByteArray("read_data", userdata.toByteArray())
                                    extras.putString("read_data_hex", userdata.toByteArray().toHex())
                                    // don't stack addition to data string
                                } else {
                                    // append the user data to the ID
                                    val separator = preferences.getNString("userdata_separator", "dash").getTerminator()
                                    // Otherwise the hex data is joined to the ID with the chosen
                                    // separator, and the raw bytes are rebuilt from the combined
                                    // text.
                                    hexID += separator + userdata.toByteArray().toHex()
                                    id = hexID.toByteArray()
                                }
                            }
                        }

                        // fall back to the raw type number for unknown tag types
                        val resultString = TagType.namedMap.get(resultType, "N/A ($tagTypeNumber)")
                        // Unknown types give the name "N/A (code)" carrying the module's number.
                        scanResultListener.onScanResult(ScanResult(hexID, id, resultString, resultType, extras))
                        // Cleared only after the listener returns, so a startScan from inside
                        // onScanResult is discarded by the guard above.
                        scanning = false
                    }
                }else{
                    Timber.tag("RadioforceRfidModule").d("startScan: discarded because isScanning was true")
                }

            }
        }
    }

    override fun stopScan() {
        when {
            classId != 0 -> {
                // Cleared first so the scan loop stops. The stop command then repeats, for up to
                // 4 s, until a reply has 0x06 at byte 3 and command 0x96 at byte 4. A
                // failed send yields eight zero bytes, which never match.
                scanning = false
                val began = System.currentTimeMillis()
                do {
                    if (System.currentTimeMillis() - began > 4000) throw IOException("The reader did not confirm the stop")
                    val answer = runCatching {
                        sendWaitResponse(createCommand(0x96, byteArrayOf(0)))
                    }.getOrDefault(ByteArray(8))
                    // readResponse returns only once at least 5 bytes are buffered, and the
                    // fallback is 8 bytes, so answer[4] is always in range.
                    Timber.tag("AgridentRfidModule").v("command=%s - success=%s", answer[4].toInt(), answer[3].toInt())
                } while (answer[3] != 0x06.toByte() || answer[4] != 0x96.toByte())
                Timber.tag("AgridentRfidModule").v("stopScan finished")
            }

            else -> {
                // Repeats F=0 for up to 4 s until the module answers exactly "OK"; an exception
                // counts as a failed attempt.
                scanning = false
                val began = System.currentTimeMillis()
                do {
                    if (System.currentTimeMillis() - began > 4000) throw IOException("The reader did not confirm the stop")
                    // A timeout or other exception counts as false, so it triggers another attempt
                    // instead of ending the loop.
                    val answer = runCatching { writeProperty("F", "0") }.getOrDefault(false)
                    Timber.tag("RadioforceRfidModule").v("stopScan received %b", answer)
                } while (!answer)
                Timber.tag("RadioforceRfidModule").v("stopScan finished")
            }
        }
    }


    /**
     * Keys are the bits used in the mask written by putSetting and tested by getEnabledTagTypes.
     * Values are names taken from TagType.namedMap by shared type number.
     */
    override fun getSupportedTagTypes() = when {
        classId != 0 -> hashMapOf<Int, String>().apply {
            TagType.namedMap.run {
                this@apply[2] = this[69]
                this@apply[4] = this[74]
                this@apply[8] = this[70]
            }
        }
        else -> hashMapOf<Int, String>().apply {
            TagType.namedMap.run {
                this@apply[1] = this[74]
                this@apply[2] = this[69]
                this@apply[4] = this[64]
                this@apply[8] = this[65]
            }
        }
    }

    override fun getEnabledTagTypes(tagTypes: Array<Int>): Array<Int> {
        when {
            classId != 0 -> {
                val response = sendWaitResponse(createCommand(0x29, byteArrayOf(0x33)))
                // A reply counts only when byte 3 is 0x06; the mask is then byte 5. readResponse
                // drops an escape byte at that position for 0x29 replies, so index 5 holds the
                // value itself.
                val requestResponse = if (response.size > 3 && response[3] == 6.toByte()) response[5] else null
                return if (requestResponse != null) {
                    // Keeps each type whose bits are all set in the mask. For example, mask 0x06
                    // with [2, 4, 8] gives [2, 4]; a type of 0 always passes.
                    tagTypes.filter {
                        return@filter (it and requestResponse.toInt()) == it
                    }.also { types ->
                        Timber.tag("AgridentRfidModule").v("getEnabledTagTypes: %s -> %s", response.toHex(), types)
                    }.toTypedArray()
                } else arrayOf()
            }

            else -> {
                // Expects a reply line "P81001=<decimal mask>", the same decimal form
                // setEnabledTagTypes writes. A timeout throws instead of returning an empty array.
                val raw = sendWaitResponse(createCommand("P81001?"), requestPrefix = true, readTimeout = 200)
                val rawString = String(raw)
                return if (rawString.startsWith("P81001=")) {
                    val longValue = runCatching { rawString.substring(7).toLong() }
                    if (longValue.isFailure) {
                        Timber.tag("RadioforceRfidModule").w("getEnabledTagTypes returned unexpected value %s", rawString.substring(7))
                        arrayOf()
                    } else {
                        val enabledTagTypes = arrayListOf<Int>()
                        for (tagType in tagTypes) {
                            val long = tagType.toLong()
                            // The infix and binds tighter than ==, so this tests (type and mask)
                            // == type. For example, mask 5 with [1, 2, 4, 8] gives [1, 4].
                            if (long and longValue.getOrElse { 0L } == long) {
                                enabledTagTypes.add(tagType)
                            }
                        }
                        Timber.tag("RadioforceRfidModule").v("getEnabledTagTypes: %s -> %s", longValue.getOrElse { 0L }.toString(16).uppercase(Locale.ROOT), enabledTagTypes)
                        enabledTagTypes.toTypedArray()
                    }
                } else {
                    Timber.tag("RadioforceRfidModule").w("getEnabledTagTypes readProperty returned null")
                    arrayOf()
                }
            }
        }
    }

    override fun getVersion() = when {
        classId != 0 -> {
            val response = sendWaitResponse(createCommand(0x09, byteArrayOf())).run {
                // Replies shorter than 3 bytes give null. readResponse never returns fewer than 5,
                // so the this[3] read below stays in range.
                if (size < 3) {
                    Timber.tag("AgridentRfidModule").w("Response too short with ${size} bytes. Need at least 3")
                    null
                }
                else {
                    when (this[3]) {
                        // 0x23 at byte 3 is the value startScan treats as a tag report, so a tag
                        // in range during connect makes this throw instead of returning a version.
                        0x23.toByte() -> throw UserIOException("Remove all nearby tags while connecting!")
                        0x06.toByte() -> {
                            if (size < 17) {
                                Timber.tag("AgridentRfidModule").w("Response too short with ${size} bytes. Need at least 17")
                                null
                            } else {
                                // Bytes 5 to 16, twelve in all, are returned as the version text.
                                this.copyOfRange(5, 17)
                            }
                        }
                        else -> {
                            Timber.tag("AgridentRfidModule").w("Unexpected success code 0x" + this[3].toHex())
                            null
                        }
                    }
                }
            }
            response?.let { String(it) }
        }

        else -> {
            // Returns the whole reply line to "V?" as text; a timeout throws.
            val versionAnswer = sendWaitResponse(createCommand("V?"), requestPrefix = false, readTimeout = 200)
            Timber.tag("RadioforceRfidModule").v("getVersion received " + String(versionAnswer))
            String(versionAnswer)
        }
    }

    override fun isScanning(): Boolean {
        return scanning
    }

    /**
     * Kotlin picks this overload for any call with a single argument, since it needs no defaults,
     * so those calls use binary framing and the 200 ms framed reader. Calls with more arguments go
     * to the CR LF reader below.
     */
    fun sendWaitResponse(dataString: ByteArray): ByteArray =
            // send data
            outputStream?.let {
                it.write(dataString)
                readResponse(200)
            } ?: throw IOException("OutputStream is null")

    /**
     * Writes the bytes as they are and returns the next CR LF line, without the CR LF, within
     * readTimeout milliseconds. requestPrefix only turns on the extra log line.
     */
    fun sendWaitResponse(dataString: ByteArray, requestPrefix: Boolean = false, readTimeout: Int = 200): ByteArray {
        val outputStream = outputStream ?: throw IOException("OutputStream is null")
        if (DEBUG_SERIAL) Timber.tag("RadioforceRfidModule").v("write: %s (%s)", String(dataString), dataString.toHex())
        outputStream.write(dataString)
        return readResponseCrLf(readTimeout).also {
            if (requestPrefix) Timber.tag("RadioforceRfidModule").v("${String(dataString).trim()} (${dataString.toHex()}) returned ${String(it)} (${it.toHex()})")
        }
    }

    /**
     * Reads a framed response that ends with 0x10 followed two bytes later by ETX (0x03)
     * @param timeout Time in milliseconds to wait for the response
     * @return The complete response sequence
     */
    @Throws(IOException::class)
    fun readResponse(timeout: Int): ByteArray {
        // Polls the stream in a busy loop. The timeout runs from the start of the call, not from
        // the last byte received, so a slow but steady reply can still time out.
        val startTime = System.currentTimeMillis()
        // A reply longer than 1024 bytes with no terminator overruns the buffer and throws
        // ArrayIndexOutOfBoundsException.
        val buffer = ByteArray(1024)
        var position = 0
        while (true) {
            val stream = inputStream ?: throw IOException("InputStream is null")
            if (stream.available() > 0) {
                val read = stream.read()
                // skip the escape byte at position 5 of a 0x29 response
                if (position == 5 && buffer[4] == 0x29.toByte() && read == 0x10) continue
                buffer[position] = read.toByte()
                // The position > 3 test means a reply is at least 5 bytes long before it can end.
                if (position > 3 && buffer[position - 2] == 0x10.toByte() && buffer[position] == 0x03.toByte()) {
                    val sequence = buffer.copyOfRange(0, position + 1)
                    if (DEBUG_SERIAL) Timber.tag("AgridentRfidModule").v("sequence: %s", sequence.toHex())
                    return sequence
                }
                position++
            }
            if (System.currentTimeMillis() - startTime > timeout) break
        }
        throw SocketTimeoutException("WaitResponse timed out after ${timeout}ms")
    }

    /**
     * Reads a response line terminated by CR LF
     * @param timeout Time in milliseconds to wait for the response
     * @return The response without the trailing CR LF
     */
    @Throws(IOException::class)
    fun readResponseCrLf(timeout: Int): ByteArray {
        // Uses the same start-based polling timeout and 1024-byte buffer as readResponse.
        val startTime = System.currentTimeMillis()
        val buffer = ByteArray(1024)
        var position = 0
        while (true) {
            val stream = inputStream ?: throw IOException("InputStream is null")
            if (stream.available() > 0) {
                val read = stream.read()
                // ignore leading zero bytes
                if (position == 0 && read == 0) continue
                buffer[position] = read.toByte()
                // The terminator is recognised only from position 3 on, so at least two bytes must
                // come before the CR; "OK\r\n" is the shortest reply that ends here.
                if (position > 2 && buffer[position - 1] == 13.toByte() && buffer[position] == 10.toByte()) {
                    val sequence = buffer.copyOfRange(0, position - 1)
                    if (DEBUG_SERIAL) Timber.tag("RadioforceRfidModule").v("sequence: %s", sequence.toHex())
                    return sequence
                }
                position++
            }
            if (System.currentTimeMillis() - startTime > timeout) break
        }
        throw SocketTimeoutException("WaitResponse timed out after ${timeout}ms")
    }

    /**
     * Sends "key=value" and returns true only when the reply line is exactly "OK". Send or read
     * exceptions, including timeouts, leave this method rather than turning into false.
     */
    fun writeProperty(key: String, value: String): Boolean {
        val response = sendWaitResponse(createCommand("$key=$value"), requestPrefix = true, readTimeout = 200)
        return runCatching {
            val responseString = String(response)
            responseString == "OK"
        }.getOrDefault(false)
    }

    /**
     * Sets the enabled tag types
     * @param tagTypes A sum of bits representing the supported tag types
     * @return true
     */
    fun setEnabledTagTypes(tagTypes: Int): Boolean {
        // The mask is sent as a decimal string, the same form getEnabledTagTypes parses back.
        Timber.tag("RadioforceRfidModule").v("setEnabledTagTypes: %s (0x%s)", tagTypes, tagTypes.toString(16).uppercase(Locale.ROOT))
        // The setting is saved and true returned only when the module answers "OK".
        if (!writeProperty("P81001", tagTypes.toString())) return false

        // save the setting to settings cache
        with(PreferenceManager.getDefaultSharedPreferences(context).edit()) {
            // This key is what applySettings reads back. commit writes synchronously, so the value
            // is stored before true is returned.
            putInt("idh600_enabled_types", tagTypes)
            commit()
        }

        return true
    }

    /**
     * Reads user data pages from the currently selected tag.
     * @param dataGroup The data group/block to start reading from
     * @param length The number of pages to read
     * @return The bytes read from the tag
     */
    @Throws(UserIOException::class)
    fun readUserData(dataGroup: Int, length: Int): ArrayList<Byte> {
        // Pages are appended in order. A length of 0 reads nothing and returns an empty list.
        val readdata = ArrayList<Byte>()
        for (i in 0..(length-1) step 1) {
            // Blocks are four pages each, so dataGroup 4 with length 4 reads addresses 16, 17, 18
            // and 19.
            val address = (dataGroup * 4) + i
            var readsuccess = false
            // Each page gets up to three "R<address>?" requests, each waiting 2000 ms. A timeout
            // or an "ERR=" reply uses up one attempt.
            for (readAttempt in 1..3) {
                Timber.tag("RadioforceRfidModule").v("reading page %d/%d at 0x%02X (attempt #%d)", i, length, address, readAttempt)
                val readAnswer = runCatching { sendWaitResponse(createCommand("R$address?"), requestPrefix = false, readTimeout = 2000) }.getOrNull()
                if (readAnswer == null) Timber.tag("RadioforceRfidModule").w("page %d/%d returned null", i, length)
                else {
                    val hexResultString = String(readAnswer)
                    if (!hexResultString.startsWith("ERR=")) {
                        // The data is whatever follows the first '='. With no '=', indexOf gives
                        // -1, so the whole line is parsed as hex pairs.
                        val hexData = hexResultString.substring(hexResultString.indexOf("=")+1)
                        Timber.tag("RadioforceRfidModule").v("page %d/%d at 0x%02X returned data %s", i, length, address, hexData)
                        val hexResult = hexData.chunked(2).map {
                            it.toInt(16).toByte()
                        }
                        // use split and add bytes
                        readdata.addAll(hexResult)
                        readsuccess = true
                        break
                    }
                    else Timber.tag("RadioforceRfidModule").w("page %d/%d returned %s",i, length, hexResultString)
                }
            }
            // One page that fails three times throws, and the pages already read are discarded
            // together with the list.
            if (!readsuccess) {
                Timber.tag("RadioforceRfidModule").w("failed to read page %d/%d at 0x%02X", i, length, address)
                // indicate error to user and stop reading
                throw UserIOException(String.format("Failed to read page %d/%d from tag", i, length))
            }
        }
        return readdata
    }
}
