/*
 * Drives a serial RFID reader over a line-based text protocol: commands are ASCII ending in CR,
 * and replies are lines ending in CR LF gathered by readResponseLine. connect powers the device,
 * opens the link and turns polling off. startScan turns polling on and blocks until one tag line
 * arrives, rewrites its ID from stored preferences, optionally reads user-data pages, and delivers
 * one ScanResult. stopScan clears the volatile scanning flag that this loop checks, then repeats
 * the stop command until the reader answers OK. The tag-type bit mask lives in property P81001 and
 * is persisted so applySettings can restore it.
 */
package com.dortarix.rfid.modules

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.dortarix.rfid.devices.Device
import com.dortarix.rfid.helpers.ScanResult
import com.dortarix.rfid.helpers.TagType
import com.dortarix.rfid.helpers.getNString
import com.dortarix.rfid.helpers.getTerminator
import com.dortarix.rfid.helpers.toHex
import com.dortarix.rfid.services.RfidService.UserIOException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import timber.log.Timber

class IDH600RfidModule : SerialRfidModule {
    /**
     * Read again for every tag in startScan, so a changed setting takes effect on the next tag
     * without reconnecting.
     */
    lateinit var preferences: SharedPreferences

    constructor(context: Context, device: Device, scanResultListener: ScanResultListener, moduleStatusListener: ModuleStatusListener, flags: Int) : super(
        context,
        device,
        scanResultListener,
        moduleStatusListener,
        flags
    ) {
        // Opens the context's default shared preferences file by name, the same file that
        // setEnabledTagTypes and applySettings reach through the androidx PreferenceManager.
        val prefsFile = android.preference.PreferenceManager.getDefaultSharedPreferencesName(context)
        preferences = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE)
    }

    /**
     * Volatile because startScan loops on one thread while stopScan clears the flag from another;
     * without it the loop might never see the change.
     */
    @Volatile
    private var scanning = false

    @Throws(IOException::class)
    override fun connect() {
        // The device is powered before the superclass opens the serial link, and both happen
        // before any command is written.
        device.setPower(true)
        super.connect()
        // Only thrown errors, such as a read timeout in either write, fail the connect; a reply
        // other than OK just makes writeProperty return false, and that result is ignored here.
        try {
            // Stop polling
            this.writeProperty("F", "0")
            this.writeProperty("P81005", "2")
        } catch (e: Throwable) {
            throw IOException("Failed to initialize module", e)
        }
    }

    override fun getVersion(): String? {
        // Sent with a fixed 200 ms wait; a timeout leaves this method as a SocketTimeoutException,
        // and the whole reply line is returned as the version text.
        val response = this.sendWaitResponseLogged("V?".createCommand(), logging = false, timeout = 200)
        Timber.tag("RadioforceRfidModule").v("getVersion received %s", String(response))
        return String(response)
    }

    override fun isScanning(): Boolean {
        return scanning
    }

    /**
     * Runs on the caller's thread and returns only after one tag has been delivered or stopScan
     * has cleared the flag. A second call while a scan is running returns at once. The result of
     * the F=1 write is only logged, so scanning starts even if the reader did not answer OK.
     */
    override fun startScan() {
        if (scanning) {
            Timber.tag("RadioforceRfidModule").d("startScan: discarded because isScanning was true")
            return
        }

        val success = this.writeProperty("F", "1")
        Timber.tag("RadioforceRfidModule").v("startScan: %b", success)

        scanning = true

        while (scanning) {
            // A 2000 ms timeout or any read error is swallowed, and continue re-tests the flag, so
            // a stop is noticed within about 2 s even when no tag is present.
            val response = runCatching { this.readResponseLine(2000) }.getOrNull() ?: continue

            // Only lines starting with D are tag reports; other lines, such as OK replies to
            // stopScan's writes, are dropped. The index is in range because readResponseLine never
            // returns fewer than 2 bytes.
            if (response[0] != 'D'.code.toByte()) {
                continue
            }

            Timber.tag("RadioforceRfidModule").v("scan result: %s (%s)", response.toHex(), String(response))

            val extras = Bundle()
            // Field 1 must parse as an integer and field 2 holds the ID in hex; a line with fewer
            // fields or a non-numeric type throws out of startScan.
            val scanResponse = String(response).split(",")
            val tagTypePropertyId = scanResponse[1].toInt()
            // Map the reader's tag type to a TagType id
            val tagType = when (tagTypePropertyId) {
                // Reader numbers here run 1 to 4 in sequence, unlike the bit flags 1, 2, 4 and 8
                // that getSupportedTagTypes and P81001 use for the same four TagType ids.
                1 -> 74
                2 -> 69
                3 -> 64
                4 -> 65
                else -> 0
            }
            var tagVisualCode = scanResponse[2]
            // Kept unchanged because the FDX and EM rewrites and the select command below all work
            // from the reader's original ID, not from the HDX result.
            val tagOrigCode = tagVisualCode

            if (tagType == 74) {
                // BCD conversion takes precedence: if it is on, the HDX fix is skipped, while the
                // reverse option below is applied after whichever of the two ran.
                if (this.preferences.getBoolean("radioforce_hdx_convert_bcd", false)) {
                    val animalFlagOverwrite: String? =
                        preferences.getString("radioforce_hdx_bcd_animal_overwrite", "")
                    // Parsing fails with an exception for an ID longer than 16 hex digits or
                    // containing non-hex characters.
                    val decimalID = tagVisualCode.toULong(16)
                    // The hex ID is read as a ULong, padded to 64 bits and reversed, so s[0] is the
                    // lowest bit. The animal flag is bit 0, the region is bits 16..25 and the tag
                    // number is bits 26..63. Each field is read with its lowest bit as the most
                    // significant digit. For example, hex "1" gives "1" + "0" + "0" = "100".
                    val s = decimalID.toString(2).padStart(64, '0').reversed()
                    var animal = s.substring(0, 1)
                    // An empty value, which is the list's "Don't overwrite" entry, keeps the bit
                    // taken from the tag; "0" or "1" replaces it.
                    if (!animalFlagOverwrite.isNullOrEmpty()) {
                        animal = animalFlagOverwrite
                    }
                    // Ten bits give a region from 0 to 1023, and the 38 tag-number bits always fit
                    // in a Long.
                    val regionCode = s.substring(16, 26).toLong(2).toString()
                    val tag = s.substring(26).toLong(2).toString()
                    tagVisualCode = "$animal$regionCode$tag"
                } else if (this.preferences.getBoolean("radioforce_hdx_fix", true)) {
                    // Walks the ID in byte pairs from last to first, so the byte order is reversed
                    // and each byte is also bit-reversed: "0102" becomes "40" then "80", giving
                    // "4080".
                    var fixedIdentifier = ""
                    // Fix ID by splitting in bytes, reversing them, and reassembling the ID
                    for (i in tagOrigCode.length - 2 downTo 0 step 2) {
                        fixedIdentifier += tagOrigCode.substring(i, i+2).byteShift()
                    }

                    tagVisualCode = fixedIdentifier
                }
                if (this.preferences.getBoolean("radioforce_hdx_reverse", false)) {
                    tagVisualCode = tagVisualCode.reverseId()
                }
            }

            // Unlike HDX, the bytes stay in order and only the bits inside each byte are reversed:
            // "0102" becomes "8040".
            if (tagType == 69
                && this.preferences.getBoolean("radioforce_fdx_fix", false)
            ) {
                var fixedIdentifier = ""
                // Fix ID by splitting in bytes, reversing them, and reassembling the ID
                for (i in 0 until tagOrigCode.length step 2) {
                    fixedIdentifier += tagOrigCode.substring(i, i+2).byteShift()
                }

                // Auto reverse defaults to true, so an FDX ID whose fixed form ends in 00004000
                // also has its byte order reversed unless the user turns that off.
                tagVisualCode = if (fixedIdentifier.endsWith("00004000")
                    && this.preferences.getBoolean("radioforce_fdx_auto_reverse", true)
                ) {
                    fixedIdentifier.reverseId()
                } else {
                    fixedIdentifier
                }
            }

            // Bit-reversing a byte and then swapping its two hex digits reverses the bits within
            // each digit: 0x12 becomes 0x48 after byteShift, then "84" after the swap.
            if (tagType == 64) {
                if (this.preferences.getBoolean("radioforce_em_fix", false)) {
                    // Bit-reverse each byte and swap its hex digits
                    var fixedIdentifier = ""
                    for (i in 0 until tagOrigCode.length step 2) {
                        fixedIdentifier += tagOrigCode.substring(i, i + 2).byteShift().reversed()
                    }
                    tagVisualCode = fixedIdentifier
                }
            }

            // Only type 65 tags get user data, and only when the user has enabled it; the tag is
            // selected and read before its result is delivered.
            if (tagType == 65
                && this.preferences.getBoolean("userdata_enabled", false)
            ) {
                moduleStatusListener.onStateChange()

                val readBlockIndex = this.preferences.getNString("userdata_block", "4").toInt()
                // The count setting is in blocks and is multiplied by 4 into pages for
                // readUserData: block 4 with count 1 reads pages 16 to 19.
                val readBlockCount = this.preferences.getNString("userdata_block_count", "1").toInt() * 4

                val readResult = ArrayList<Byte>()

                // Select the tag
                val selectedTag = runCatching { sendWaitResponseLogged("S$tagTypePropertyId=$tagOrigCode".createCommand(), logging = false, timeout = 200) }.getOrNull()
                Timber.tag("RadioforceRfidModule").v("select: %s (%s)", selectedTag?.toHex(), if (selectedTag != null) { String(selectedTag) } else "NULL")

                if (selectedTag == null) {
                    moduleStatusListener.onUserError("Failed to connect to tag")
                } else {
                    // A read error is reported to the listener, but the scan still continues and
                    // delivers the ID without user data.
                    val userDataResult = runCatching { readUserData(readBlockIndex, readBlockCount) }
                    val error = userDataResult.exceptionOrNull()
                    if (error != null) {
                        moduleStatusListener.onUserError(error.message ?: "Unexpected error while reading tag data")
                    }
                    val userData = userDataResult.getOrNull()
                    if (userData != null) {
                        readResult.clear()
                        readResult.addAll(userData)
                    }
                }

                Timber.tag("RadioforceRfidModule").v("reading done. Got %s", readResult.toByteArray().toHex())

                // With no data read, the ID and extras stay unchanged.
                if (readResult.isNotEmpty()) {
                    // With broadcast on, the bytes go into the extras and the ID stays bare;
                    // otherwise their hex is appended to the ID after the chosen separator.
                    if (this.preferences.getBoolean("userdata_broadcast", false)) {
                        extras.putString("read_type", "block")
                        extras.putInt("read_index", readBlockIndex)
                        extras.putByteArray("read_data", readResult.toByteArray())
                        extras.putString("read_data_hex", readResult.toByteArray().toHex())
                    } else {
                        val separator = this.preferences.getNString("userdata_separator", "dash").getTerminator()
                        tagVisualCode += separator + readResult.toByteArray().toHex()
                    }
                }
            }

            // An unmapped type falls back to a label carrying the reader's number, for example
            // "N/A (7)".
            val tagTypeString: String = TagType.namedMap.get(tagType, "N/A (" + tagTypePropertyId + ")")
            // The raw bytes passed on are the text of the final ID, not the bytes read from the
            // tag.
            scanResultListener.onScanResult(ScanResult(tagVisualCode, tagVisualCode.toByteArray(), tagTypeString, tagType, extras))

            // Ends the loop after one delivered tag, so the caller must call startScan again for
            // the next one; polling stays on until stopScan sends F=0.
            scanning = false
        }
    }

    override fun stopScan() {
        scanning = false
        // Taken once before the loop, so the 4 s limit covers all attempts together, not each one.
        val began = System.currentTimeMillis()
        // Keep sending the stop command until the reader confirms it
        do {
            // Timeouts and exceptions count as not stopped. This loop blocks until a write is
            // answered with exactly "OK", for up to 4 s: twice a scan read's wait, as the scan
            // loop may take a reply.
            if (System.currentTimeMillis() - began > 4000) throw IOException("The reader did not confirm the stop")
            val stopped = runCatching { this.writeProperty("F", "0") }.getOrElse { false }
            Timber.tag("RadioforceRfidModule").v("stopScan received %b", stopped)
        } while (!stopped)
        Timber.tag("RadioforceRfidModule").v("stopScan finished")
    }

    override fun putSetting(value: Any?, key: String): Boolean {
        // Any other key is ignored and reported as not applied.
        if (key == "tag_types") {
            try {
                // Each element is the decimal string of one bit flag, and the flags are ORed
                // together: {"1", "4"} gives the mask 5. Only an IOException is caught here; a bad
                // cast or a non-numeric string throws to the caller.
                val listItems: HashSet<String> = value as HashSet<String>
                var typesValue = 0
                for (s in listItems) {
                    typesValue = typesValue or s.toInt()
                }
                return this.setEnabledTagTypes(typesValue)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

    override fun getSettingInternal(key: String?, type: Int?): String? {
        // No reader setting is read back through this path; every key yields null.
        return null
    }

    override fun getSettingKeys(): Array<String> {
        return  arrayOf(
            PREFERENCE_USERDATA
        )
    }

    override fun getSupportedTagTypes(): HashMap<Int, Any> {
        // Keys are P81001 bit flags and values are TagType names, so getEnabledTagTypes and
        // putSetting can use these keys directly as mask bits.
        val map = HashMap<Int, Any>()
        // Keys are the bit flags of property P81001
        val namedMap = TagType.namedMap
        map[1] = namedMap.get(74)
        map[2] = namedMap.get(69)
        map[4] = namedMap.get(64)
        map[8] = namedMap.get(65)
        return map
    }

    override fun getEnabledTagTypes(supportedTypes: Array<Int>): Array<Int> {
        val outputIntegers: MutableList<Int> = ArrayList()
        // The reply must look like P81001=<decimal>; a timeout throws to the caller, while any
        // other reply text returns null.
        val result = this.readProperty("P81001", 200)

        if (result != null) {
            val resultLong = result.toLongOrNull() ?: run {
                Timber.tag("RadioforceRfidModule").w("getEnabledTagTypes returned unexpected value %s", result)
                return outputIntegers.toTypedArray()
            }
            for (type in supportedTypes) {
                // A type counts as enabled only when all of its bits are set: a mask of 5 with
                // supported types 1, 2, 4, 8 yields 1 and 4.
                if(type.toLong().and(resultLong) == type.toLong()) {
                    outputIntegers.add(type)
                }
            }
            
            // The hex form is built only for the log line.
            val resultHex = resultLong.toString(radix = 16).uppercase(Locale.ROOT)
            Timber.tag("RadioforceRfidModule").v("getEnabledTagTypes: %s -> %s", resultHex, outputIntegers)
        } else {
            Timber.tag("RadioforceRfidModule").w("getEnabledTagTypes readProperty returned null")
        }

        return outputIntegers.toTypedArray()
    }

    override fun applySettings() {
        // -1 marks that no mask has been stored yet, in which case the reader keeps its current
        // setting.
        val types = PreferenceManager.getDefaultSharedPreferences(context).getInt("idh600_enabled_types", -1)
        if (types != -1) {
            this.setEnabledTagTypes(types)
        }
    }

    /**
     * Each key matches a preference read in startScan, and each default here matches the fallback
     * passed to getBoolean or getString there; they must be changed together, or the screen would
     * show a value that differs from the behaviour.
     */
    override fun getAdvancedSettings(): Array<Preference>? {
        val checkboxFDXFix = CheckBoxPreference(this.context).apply {
            key = "radioforce_fdx_fix"
            title = "FDX ID fix"
            setSummaryOn("Convert FDX ID")
            setSummaryOff("Don't convert FDX ID")
            setDefaultValue(false)
            isPersistent = true
        }
        val checkboxFDXAutoReverse = CheckBoxPreference(context).apply {
            key = "radioforce_fdx_auto_reverse"
            title = "FDX ID auto fix order"
            summary = "Reverse order when FDX ID ends with 00004000"
            setDefaultValue(true)
            isPersistent = true
        }

        val checkboxEMFix = CheckBoxPreference(context).apply {
            key = "radioforce_em_fix"
            title = "EM ID fix"
            setSummaryOn("Convert EM ID")
            setSummaryOff("Don't convert EM ID")
            setDefaultValue(false)
            isPersistent = true
        }

        val checkboxHDXFix = CheckBoxPreference(context).apply {
            key = "radioforce_hdx_fix"
            title = "HDX ID fix"
            setSummaryOn("Convert HDX ID")
            setSummaryOff("Don't convert HDX ID")
            setDefaultValue(true)
            isPersistent = true
        }
        val checkboxHDXBCD = CheckBoxPreference(this.context).apply {
            key = "radioforce_hdx_convert_bcd"
            title = "HDX as BCD"
            setSummaryOn("Convert HDX as BCD")
            setSummaryOff("Don't convert HDX as BCD")
            setDefaultValue(false)
            isPersistent = true
        }
        val checkboxHDXReverse = CheckBoxPreference(this.context).apply {
            key = "radioforce_hdx_reverse"
            title = "HDX reverse bytes"
            setSummaryOn("Reverse byte order on HDX tags")
            setSummaryOff("Don't reverse byte order on HDX tags")
            setDefaultValue(false)
            isPersistent = true
        }
        val listHDXAnimalFlagOverwrite = ListPreference(this.context).apply {
            key = "radioforce_hdx_bcd_animal_overwrite"
            title = "Force HDX Animal ID"
            entries = arrayOf("Don't overwrite", "Set to 0", "Set to 1")
            // The empty value matches the isNullOrEmpty check in startScan that keeps the tag's
            // own animal bit.
            entryValues = arrayOf("", "0", "1")
            setDefaultValue("")
            isPersistent = true
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        }

        return arrayOf(
            checkboxHDXFix,
            checkboxHDXBCD,
            checkboxHDXReverse,
            listHDXAnimalFlagOverwrite,
            checkboxFDXFix,
            checkboxFDXAutoReverse,
            checkboxEMFix,
        )
    }

    /**
     * Waits for a line from the reader, skipping leading null bytes.
     * @return the line without its \r\n terminator
     */
    @Throws(IOException::class)
    fun readResponseLine(timeout: Int): ByteArray {
        // Busy-polls available() and reads one byte at a time until a full line arrives or the
        // timeout passes. The timeout runs from the start of the call, not from the last byte
        // received.
        val began = System.currentTimeMillis()
        val result = ByteArray(1024)
        var position = 0

        while (true) {
            if ((this.inputStream ?: throw IOException("InputStream is null")).available() > 0) {
                val b = this.inputStream!!.read()
                // Null bytes are skipped only before the first stored byte; later ones stay in the
                // line.
                if (position == 0 && b == 0) {
                    // Skip leading null bytes
                    continue
                }
                // A line of 1024 bytes or more without a terminator overruns this buffer and
                // throws.
                result[position] = b.toByte()

                // line terminator is 13 10, aka \r\n
                if (position > 2 && result[position - 1] == 13.toByte() && b.toByte() == 10.toByte()) {
                    // For "OK\r\n", the LF arrives at position 3, and the copy of bytes 0 to 1
                    // returns "OK". Because position must exceed 2, a line with fewer than 2
                    // characters is not ended here and its bytes run into the next line.
                    val responseBytes = result.copyOfRange(0, position - 1)
                    if (DEBUG_SERIAL) {
                        Timber.tag("RadioforceRfidModule").v("sequence: %s", responseBytes.toHex())
                    }
                    return responseBytes
                }
                position++
            }
            if (System.currentTimeMillis() - began > timeout) {
                break
            }
        }

        throw SocketTimeoutException("WaitResponse timed out after ${timeout}ms")
    }

    @Throws(IOException::class)
    fun readResponse(timeout: Int): ByteArray {
        // Same polling loop as readResponseLine, but for framed replies. The returned frame keeps
        // its closing bytes.
        val began = System.currentTimeMillis()
        val result = ByteArray(1024)
        var position = 0

        while (true) {
            if ((this.inputStream ?: throw IOException("InputStream is null")).available() > 0) {
                val b = this.inputStream!!.read()
                // When byte 4 is 0x29, a 0x10 arriving as the sixth byte is dropped, and the next
                // byte is stored in its place.
                if (position == 5 && result[4] == 0x29.toByte() && b == 16) {
                    continue
                }
                result[position] = b.toByte()

                // Frame ends with 0x10, one more byte, then 0x03
                if (position > 3 && result[position - 2] == 16.toByte() && b == 3) {
                    // The copy includes the final 0x03.
                    val responseBytes = result.copyOfRange(0, position + 1)
                    if (DEBUG_SERIAL) {
                        Timber.tag("AgridentRfidModule").v("sequence: %s", responseBytes.toHex())
                    }
                    return responseBytes
                }
                position++
            }
            if (System.currentTimeMillis() - began > timeout) {
                break
            }
        }

        throw SocketTimeoutException("WaitResponse timed out after ${timeout}ms")
    }

    /**
     * Writes the raw command with no CR added and waits 200 ms for a framed reply. The other
     * command helpers read CR LF lines instead.
     */
    fun sendWaitResponse(command: ByteArray): ByteArray {
        (this.outputStream ?: throw IOException("OutputStream is null")).write(command)
        return this.readResponse(200)
    }

    fun writeProperty(name: String, value: String): Boolean {
        // Sends name=value followed by CR. A read timeout is not caught and leaves as an
        // exception, which is why connect and stopScan wrap their calls.
        val response = this.sendWaitResponseLogged("$name=$value".createCommand(), logging = true, timeout = 200)
        return runCatching { String(response) == "OK" }.getOrElse { false }
    }

    fun readProperty(name: String, timeout: Int): String? {
        val response = this.sendWaitResponseLogged("$name?".createCommand(), logging = true, timeout = timeout)
        // For a reply such as P81001=15 this returns "15"; a reply for another name or an error
        // text gives null.
        return if (String(response).startsWith("$name=")) {
            String(response).substring(name.length + 1)
        } else {
            null
        }
    }

    fun setEnabledTagTypes(types: Int): Boolean {
        Timber.tag("RadioforceRfidModule").v("setEnabledTagTypes: %s (0x%s)", types, types.toString(radix = 16).uppercase(Locale.ROOT))
        // The mask is stored and true returned only when the reader answers "OK".
        if (!this.writeProperty("P81001", types.toString())) return false

        // Persist the value so applySettings can restore it
        val preferences = PreferenceManager.getDefaultSharedPreferences(context).edit()
        preferences.putInt("idh600_enabled_types", types)
        // commit writes synchronously, so the mask is stored before true is returned.
        preferences.commit()

        return true
    }

    /**
     * Writes the command and returns the next reply line; the output stream must already be open,
     * since connect sets it up.
     */
    private fun sendWaitResponseLogged(bytes: ByteArray, logging: Boolean = false, timeout: Int = 200): ByteArray {
        if (this.outputStream == null) {
            throw IOException("OutputStream is null")
        }

        if (DEBUG_SERIAL) {
            Timber.tag("RadioforceRfidModule").v("write: %s (%s)", String(bytes), bytes.toHex())
        }

        this.outputStream!!.write(bytes)

        val response = this.readResponseLine(timeout)
        if (logging) {
            Timber.tag("RadioforceRfidModule").v(
                "%s (%s) returned %s (%s)",
                String(bytes).trim(), bytes.toHex(), String(response), response.toHex()
            )
        }
        return response
    }

    companion object {
        private const val PREFERENCE_USERDATA = "userdata"

        // Reverses the bit order of a single hex byte
        private fun String.byteShift(): String {
            // The hex byte is shifted into the top 8 bits, then Integer.reverse mirrors all 32
            // bits, so it lands bit-reversed in the low byte: "01" becomes 0x01000000, then 0x80,
            // giving "80".
            return Integer.reverse(Integer.parseInt(this, 16).shl(24)).and(0xff).toByte().toHex()
        }

        // Reverses the byte order of a hex string
        private fun String.reverseId(): String {
            // Each 2-digit pair is one byte, and only the pair order changes: "010203" becomes
            // "030201".
            return this.chunked(2).map {hex -> hex.toInt(16).toByte() }.toByteArray().reversedArray().toHex()
        }

        private fun String.createCommand(): ByteArray {
            // Only CR is appended, while the reader's replies end in CR LF.
            return (this + "\r").toByteArray()
        }

    }

    @Throws(UserIOException::class)
    fun readUserData(index: Int, blockSize: Int): ArrayList<Byte> {
        val resultBuffer: ArrayList<Byte> = ArrayList()

        for (i in 0 until blockSize) {
            val actualIndex = (index * 4) + i
            var result: ByteArray? = null
            var attempts = 0
            // Retry three times
            while (result == null && attempts < 3) {
                attempts += 1
                Timber.tag("RadioforceRfidModule").v("reading page %d/%d at 0x%02X (attempt #%d)", i, blockSize, actualIndex, attempts)
                result = runCatching { this.sendWaitResponseLogged("R$actualIndex?".createCommand(), logging = false, timeout = 2000) }.getOrNull()
                if (result == null) {
                    Timber.tag("RadioforceRfidModule").w("page %d/%d returned null", i, blockSize)
                } else if (String(result).startsWith("ERR=")) {
                    Timber.tag("RadioforceRfidModule").w("page %d/%d returned %s", i, blockSize, String(result))
                    result = null
                }
            }
            if (result == null) {
                Timber.tag("RadioforceRfidModule").w("failed to read page %d/%d at 0x%02X", i, blockSize, actualIndex)
                // Thrown after the third failure. startScan shows its message to the user through
                // onUserError.
                throw UserIOException("Failed to read page %d/%d from tag".format(i, blockSize))
            }

            // The text after the first '=' is taken as hex pairs, so a reply ending "=0102" adds
            // bytes 0x01 and 0x02. A non-hex value throws, and startScan reports it like a read
            // failure.
            val readOutput = String(result).substring(String(result).indexOf("=") + 1)
            Timber.tag("RadioforceRfidModule").v("page %d/%d at 0x%02X returned data %s", i, blockSize, actualIndex, readOutput)
            resultBuffer.addAll(readOutput.chunked(2).map { it.toInt(16).toByte() })
        }

        return resultBuffer
    }
}
